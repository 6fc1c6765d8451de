/*
 * Runs LavaTop against a live GateStandIn over real HTTP, and once against a Ktor MockEngine. Each
 * test gets its own gate on a fresh port and its own client, because JUnit builds a new test-class
 * instance per test method and the fields below run again. The gate keeps invoices in memory, so
 * every test starts with no invoices and sees only the ones it creates. The tests check how typed
 * results come back from the gate's JSON. They also check which exception type, message and status
 * each failure yields, and how often a failing request is retried.
 */
package top.lava.sdk

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.GateStandIn
import stubs.loadCatalogue
import top.lava.sdk.exceptions.ApiException
import top.lava.sdk.exceptions.SubscriptionNotFoundException
import top.lava.sdk.exceptions.SubscriptionValidationException
import top.lava.sdk.logging.LogLevel
import top.lava.sdk.logging.LoggerConfig
import top.lava.sdk.types.ClientUtm
import top.lava.sdk.types.Currency
import top.lava.sdk.types.Periodicity
import top.lava.sdk.types.ProductType

/** LavaTop's calls against the gate stand-in from stubs/, started afresh for each test. */
class LavaTopTest {
    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed at once and only the
     * number is kept for the gate and for the client's baseURL.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val gate = GateStandIn(loadCatalogue("stubs/catalogue.json")).start(port)
    private val lava = client("test-api-key")

    /**
     * maxAttempts = 1 makes each error answer surface on the first try, so the error tests below
     * do not retry.
     */
    private fun client(apiKey: String) = LavaTop(
        LavaClientConfig(
            apiKey = apiKey,
            webhookSecretKey = "webhook-secret",
            baseURL = "http://localhost:$port",
            logging = LoggerConfig(level = LogLevel.WARN),
            retryConfig = RetryConfig(maxAttempts = 1),
        ),
    )

    @AfterTest
    fun stop() {
        lava.close()
        // Stops the Ktor engine with no grace period and a 1000 ms timeout, so the port is
        // released before the next test binds its own.
        gate.stop(0, 1000)
    }

    @Test
    fun `payments and subscriptions are created as invoices that read back`(): Unit = runBlocking {
        val payment = lava.createOneTimePayment(
            "buyer@example.com", "kotlin-course-full", Currency.USD, utmSource = "newsletter", utmCampaign = "spring",
        )
        // The amount is whatever the catalogue's USD price for this offer is; the invoice endpoint
        // sends it as an integer.
        assertEquals(59, payment.amountTotal.amount)
        val paid = lava.getInvoices(payment.id)
        assertEquals("buyer@example.com", paid.buyer.email)
        // The invoice endpoint sends the receipt amount as a double, so the same price reads back
        // as 59.0.
        assertEquals(59.0, paid.receipt.amount)
        assertEquals("ONE_TIME", paid.type)
        assertEquals(ClientUtm(utmSource = "newsletter", utmCampaign = "spring"), paid.clientUtm)

        val subscription = lava.createSubscription("member@example.com", "monthly_plan", Currency.RUB, Periodicity.MONTHLY)
        val recurring = lava.getInvoices(subscription.id)
        assertEquals("member@example.com", recurring.buyer.email)
        assertEquals(990.0, recurring.receipt.amount)
        assertEquals("RECURRING", recurring.type)

        assertFailsWith<IllegalArgumentException> {
            // ONE_TIME periodicity for a subscription must be refused with
            // IllegalArgumentException.
            lava.createSubscription("member@example.com", "monthly_plan", Currency.RUB, Periodicity.ONE_TIME)
        }
    }

    @Test
    fun `products are listed by filter and read by id`(): Unit = runBlocking {
        // The gate keeps a product only if its type equals the productTypes query value, so only
        // the course remains.
        assertEquals(listOf("kotlin-course"), lava.getProducts(productTypes = ProductType.COURSE).items.map { it.id })

        val club = lava.getProduct("coding-club")
        assertEquals("Coding club", club.title)
        // offers is nullable in the SDK type; this product must have exactly one offer.
        assertEquals(990.0, club.offers!!.single().prices.first().amount)

        // An unknown id gets a bare 404, which must surface as an ApiException carrying that
        // status.
        assertEquals(404, assertFailsWith<ApiException> { lava.getProduct("no-such-product") }.statusCode)
    }

    @Test
    fun `sales list the created invoices page by page and by product`(): Unit = runBlocking {
        val course = lava.createOneTimePayment("a@example.com", "kotlin-course-full", Currency.RUB)
        val club = lava.createSubscription("b@example.com", "monthly_plan", Currency.RUB, Periodicity.MONTHLY)

        // With one invoice per page, page 2 skips (2 - 1) * 1 = 1 invoice and takes the next one:
        // the subscription created second. total still counts both.
        val secondPage = lava.getSales(page = 2, perPage = 1)
        assertEquals(listOf(club.id), secondPage.items.map { it.id })
        assertEquals(2, secondPage.total)
        assertEquals(listOf(course.id), lava.getSales(page = 1, perPage = 1).items.map { it.id })

        // Only invoices whose product id is coding-club match, so the course invoice is left out.
        val clubSales = lava.getSalesByProductId("coding-club")
        assertEquals(listOf(club.id), clubSales.items.map { it.id })
        assertEquals("b@example.com", clubSales.items.single().email)
    }

    @Test
    fun `donations give a URL`(): Unit = runBlocking {
        // The gate builds the donation URL from the request's host and port, so it starts with the
        // client's base URL.
        assertTrue(lava.getDonations().url.startsWith("http://localhost:$port/"))
    }

    @Test
    fun `a subscription is cancelled, an unknown or invalid one throws`(): Unit = runBlocking {
        val subscription = lava.createSubscription("member@example.com", "monthly_plan", Currency.RUB, Periodicity.MONTHLY)
        lava.cancelSubscription(subscription.id, "member@example.com")
        val cancelled = lava.getInvoices(subscription.id)
        assertEquals("CANCELLED", cancelled.subscriptionStatus)
        // Once cancelled, the gate reports the status CANCELLED and adds subscriptionDetails with
        // a cancellation time.
        assertNotNull(cancelled.subscriptionDetails?.cancelledAt)

        val notFound = assertFailsWith<SubscriptionNotFoundException> {
            lava.cancelSubscription("unknown-contract", "member@example.com")
        }
        assertTrue("unknown-contract" in notFound.message!!)
        // An empty email must be refused as a validation error before any cancellation is
        // attempted.
        assertFailsWith<SubscriptionValidationException> { lava.cancelSubscription(subscription.id, "") }
    }

    @Test
    fun `error answers become ApiException with the server's text and status`(): Unit = runBlocking {
        val badRequest = assertFailsWith<ApiException> {
            lava.createOneTimePayment("a@example.com", "no-such-offer", Currency.RUB)
        }
        // The gate puts the text in the error field of a JSON body; the message must be that text
        // alone.
        assertEquals("Offer no-such-offer not found", badRequest.message)
        assertEquals(400, badRequest.statusCode)

        // A blank key trips the gate's check on every request, which answers 401 with the plain
        // text body Missing API key.
        val anonymous = client(" ")
        val unauthorized = assertFailsWith<ApiException> { anonymous.getDonations() }
        anonymous.close()
        assertEquals("HTTP 401: Missing API key", unauthorized.message)
        assertEquals(401, unauthorized.statusCode)
    }

    @Test
    fun `a failing request is tried maxAttempts times, then its last error surfaces`(): Unit = runBlocking {
        var attempts = 0
        // Every attempt gets 503 with its own count in the body, so the final message shows which
        // attempt surfaced.
        val engine = MockEngine {
            attempts++
            respondError(HttpStatusCode.ServiceUnavailable, "busy $attempts")
        }
        // The second argument replaces the network client with the mock engine, so baseURL is not
        // needed here.
        val retrying = LavaTop(
            LavaClientConfig(
                apiKey = "test-api-key",
                webhookSecretKey = "webhook-secret",
                retryConfig = RetryConfig(maxAttempts = 3, delayMillis = 1),
            ),
            HttpClient(engine),
        )
        val error = assertFailsWith<ApiException> { retrying.getDonations() }
        assertEquals(3, attempts)
        // Three attempts were made, and the error is the third answer's, not the first's.
        assertEquals("HTTP 503: busy 3", error.message)
    }
}
