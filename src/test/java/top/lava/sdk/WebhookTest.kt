/*
 * Checks LavaTop's webhook handling: signature checks through an instance and through the static
 * helper, parsing of the purchase JSON, and WebhookServer answering real HTTP posts. One fixed
 * payload and its precomputed signature serve all three tests. The server test walks one server
 * through a health check, a bad signature, a good one and a failing handler, and checks the status
 * code each one gets.
 */
package top.lava.sdk

import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import top.lava.sdk.logging.LavaLogger
import top.lava.sdk.logging.LogLevel
import top.lava.sdk.logging.LoggerConfig
import top.lava.sdk.server.WebhookServer
import top.lava.sdk.server.WebhookServerConfig
import top.lava.sdk.types.PurchaseWebhookLog

private const val SECRET = "webhook-secret"
/**
 * Any change to this text, even whitespace, changes its HMAC and SIGNATURE must be recomputed.
 */
private const val PAYLOAD =
    """{"eventType":"payment.success","product":{"title":"Kotlin from scratch"},"contractId":"c-1",""" +
        """"buyer":{"email":"buyer@example.com"},"amount":4990.0,"currency":"RUB","status":"completed",""" +
        """"timestamp":"2026-01-01T00:00:00Z"}"""

/** HMAC-SHA256 of PAYLOAD under SECRET in lowercase hex, as computed by openssl. */
private const val SIGNATURE = "a9d9edd3fe17249fbd678dd36e86f3b1ac3d464922cd5ecceec6df5c47ecdcdb"

class WebhookTest {
    @Test
    fun `signatures are the lowercase hex HMAC-SHA256 of the payload`() {
        val lava = LavaTop(LavaClientConfig(apiKey = "test-api-key", webhookSecretKey = SECRET))
        assertTrue(lava.verifyWebhookSignature(PAYLOAD, SIGNATURE))
        // Only lowercase hex is accepted; the same digest in uppercase must fail.
        assertFalse(lava.verifyWebhookSignature(PAYLOAD, SIGNATURE.uppercase()))
        // A single trailing space changes the signed bytes, so the signature no longer matches.
        assertFalse(lava.verifyWebhookSignature("$PAYLOAD ", SIGNATURE))
        lava.close()

        // The static form takes the secret as an argument and needs no client instance.
        assertTrue(LavaTop.verifyWebhook(PAYLOAD, SIGNATURE, SECRET))
        assertFalse(LavaTop.verifyWebhook(PAYLOAD, SIGNATURE, "another-secret"))
    }

    @Test
    fun `a purchase webhook is parsed, a malformed one throws`() {
        val lava = LavaTop(LavaClientConfig(apiKey = "test-api-key", webhookSecretKey = SECRET))
        val webhook = lava.parseWebhook(PAYLOAD)
        assertEquals("payment.success", webhook.eventType)
        assertEquals("Kotlin from scratch", webhook.product.title)
        assertEquals("buyer@example.com", webhook.buyer.email)
        assertEquals(4990.0, webhook.amount)
        // A payload without product, buyer and the other fields must raise
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { lava.parseWebhook("""{"eventType":"payment.success"}""") }
        lava.close()
    }

    @Test
    fun `the webhook server hands signed webhooks to its handler`() {
        val port = ServerSocket(0).use { it.localPort }
        val received = mutableListOf<PurchaseWebhookLog>()
        var handlerFails = false
        // The trailing lambda is the handler; it runs for each webhook whose signature matches.
        val server = WebhookServer(
            WebhookServerConfig(port = port, host = "localhost", secretKey = SECRET),
            LavaLogger(LoggerConfig(level = LogLevel.WARN)),
        ) {
            // check throws IllegalStateException once handlerFails is set, simulating a handler
            // that fails.
            check(!handlerFails) { "handler failed" }
            received += it
        }
        server.start()
        val http = HttpClient.newHttpClient()
        fun post(signature: String) = http.send(
            HttpRequest.newBuilder(URI("http://localhost:$port/webhook"))
                .header("X-Signature", signature)
                .POST(HttpRequest.BodyPublishers.ofString(PAYLOAD))
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        ).statusCode()

        try {
            val health = http.send(
                HttpRequest.newBuilder(URI("http://localhost:$port/health")).build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            assertEquals(200, health.statusCode())

            // A prefixed digit spoils the hex, so the server must answer 400 without calling the
            // handler.
            assertEquals(400, post("0$SIGNATURE"))
            assertTrue(received.isEmpty())

            assertEquals(200, post(SIGNATURE))
            assertEquals("c-1", received.single().contractId)

            handlerFails = true
            // The signature is valid but the handler throws, so the server must answer 500.
            assertEquals(500, post(SIGNATURE))
        } finally {
            server.stop()
        }
    }
}
