/*
 * Wraps a Ktor HTTP client for a payment API: creating invoices (plain, one-time or recurring),
 * reading invoices, products, donations and sales, cancelling subscriptions, and checking and
 * parsing webhooks. Each network method logs its intent and runs its request inside
 * executeWithRetry. That helper repeats the whole block on any exception, with a growing delay.
 * Inside the block, handleResponse turns the response into a typed body or an ApiException.
 * cancelSubscription checks the status itself and maps 404 and 400 failures to
 * subscription-specific exceptions. Webhook work goes to a WebhookHandler built from the
 * configured secret key, and the one HTTP client is shared by all calls until close.
 */
package top.lava.sdk

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import top.lava.sdk.exceptions.ApiException
import top.lava.sdk.exceptions.SubscriptionNotFoundException
import top.lava.sdk.exceptions.SubscriptionValidationException
import top.lava.sdk.logging.LavaLogger
import top.lava.sdk.logging.LogLevel
import top.lava.sdk.types.ClientUtm
import top.lava.sdk.types.Currency
import top.lava.sdk.types.DonationResponse
import top.lava.sdk.types.ErrorResponse
import top.lava.sdk.types.FeedItemType
import top.lava.sdk.types.FeedVisibility
import top.lava.sdk.types.InvoicePaymentParamsResponse
import top.lava.sdk.types.InvoiceRequestDto
import top.lava.sdk.types.InvoiceResponseV2
import top.lava.sdk.types.Language
import top.lava.sdk.types.PaymentMethod
import top.lava.sdk.types.Periodicity
import top.lava.sdk.types.ProductItemResponse
import top.lava.sdk.types.ProductType
import top.lava.sdk.types.ProductsResponse
import top.lava.sdk.types.PurchaseWebhookLog
import top.lava.sdk.types.SalesResponse
import top.lava.sdk.webhook.WebhookHandler

/**
 * Main SDK client for Lava.top API
 *
 * Includes automatic retry logic, structured logging, and HTTP proxy support.
 */
public class LavaTop public constructor(
    private val config: LavaClientConfig,
    private val httpClient: HttpClient? = null,
) {
    /**
     * One logger, built from the logging settings, is shared by every method here and by the
     * webhook handler.
     */
    private val logger = LavaLogger(config.logging)
    private val webhookHandler = WebhookHandler(config.webhookSecretKey, logger)
    /**
     * When a client is passed in, createDefaultHttpClient never runs. The config's timeout, base
     * URL, API key header and proxy are then not applied by this class.
     */
    private val client = httpClient ?: createDefaultHttpClient()

    /**
     * Builds the CIO client with JSON, timeouts, optional logging, base URL, API key and optional proxy
     */
    private fun createDefaultHttpClient(): HttpClient =
        HttpClient(CIO) {
            // ignoreUnknownKeys lets response models accept fields they do not declare;
            // encodeDefaults makes request properties left at their default values still appear in
            // the JSON body.
            install(ContentNegotiation) {
                json(
                    Json {
                        ignoreUnknownKeys = true
                        encodeDefaults = true
                    },
                )
            }
            // The single config.timeout value limits the whole request, the connect phase and
            // socket inactivity alike. For example, 30000 gives each of them 30 seconds.
            install(HttpTimeout) {
                requestTimeoutMillis = config.timeout
                connectTimeoutMillis = config.timeout
                socketTimeoutMillis = config.timeout
            }
            // Ktor's Logging plugin is only installed when SDK logging is enabled. DEBUG maps to
            // ALL and INFO to INFO; every other level installs it at NONE, so it logs nothing.
            if (config.logging.enabled) {
                install(Logging) {
                    level =
                        when (config.logging.level) {
                            LogLevel.DEBUG -> io.ktor.client.plugins.logging.LogLevel.ALL
                            LogLevel.INFO -> io.ktor.client.plugins.logging.LogLevel.INFO
                            else -> io.ktor.client.plugins.logging.LogLevel.NONE
                        }
                }
            }
            defaultRequest {
                // Precedence is an explicit baseURL, then the chosen environment's URL, then
                // production.
                val baseUrl = config.baseURL ?: config.env?.baseUrl ?: Environment.PRODUCTION.baseUrl
                url(baseUrl)
                // Every request carries the API key header, so the relative paths used below, such
                // as "/api/v2/invoice", need no per-call auth.
                header("X-Api-Key", config.apiKey)
                header("Content-Type", "application/json")
            }
            config.proxy?.let { proxyConfig ->
                engine {
                    proxy = ProxyBuilder.http(Url("${proxyConfig.protocol}://${proxyConfig.host}:${proxyConfig.port}"))
                }
            }
        }

    /**
     * Creates an invoice for payment
     *
     * @param email Buyer email address
     * @param offerId Offer identifier
     * @param currency Currency for the payment
     * @param periodicity Subscription period
     * @param paymentMethod Payment method to use
     * @param utmSource UTM source for analytics
     * @param utmMedium UTM medium for analytics
     * @param utmCampaign UTM campaign for analytics
     * @param utmTerm UTM term for analytics
     * @param utmContent UTM content for analytics
     */
    @Suppress("LongParameterList")
    public suspend fun createInvoice(
        email: String,
        offerId: String,
        currency: Currency,
        periodicity: Periodicity? = null,
        paymentMethod: PaymentMethod? = null,
        buyerLanguage: Language? = null,
        utmSource: String? = null,
        utmMedium: String? = null,
        utmCampaign: String? = null,
        utmTerm: String? = null,
        utmContent: String? = null,
    ): InvoicePaymentParamsResponse {
        // A UTM object is only sent when at least one UTM field is non-null; with all five null,
        // clientUtm stays null rather than becoming an object of nulls.
        val clientUtm =
            if (utmSource != null || utmMedium != null || utmCampaign != null || utmTerm != null || utmContent != null) {
                ClientUtm(
                    utmSource = utmSource,
                    utmMedium = utmMedium,
                    utmCampaign = utmCampaign,
                    utmTerm = utmTerm,
                    utmContent = utmContent,
                )
            } else {
                null
            }

        // Enums are reduced to their string values here; optional ones that were not given stay
        // null.
        val request =
            InvoiceRequestDto(
                email = email,
                offerId = offerId,
                currency = currency.value,
                periodicity = periodicity?.value,
                paymentMethod = paymentMethod?.value,
                buyerLanguage = buyerLanguage?.value,
                clientUtm = clientUtm,
            )

        // Logged once before the request, not once per retry attempt.
        logger.info(
            "Creating invoice",
            mapOf(
                "email" to email,
                "offerId" to offerId,
                "currency" to currency.value,
            ),
        )

        // The request object is built outside the retry block, so every attempt posts the same
        // body.
        return executeWithRetry {
            val response = client.post("/api/v2/invoice") {
                setBody(request)
            }
            // The success log runs only after the body has been parsed into the response type.
            handleResponse<InvoicePaymentParamsResponse>(response).also {
                logger.info("Invoice created", mapOf("id" to it.id))
            }
        }
    }

    /**
     * Gets invoice by ID
     */
    public suspend fun getInvoices(id: String): InvoiceResponseV2 {
        logger.info("Getting invoice", mapOf("id" to id))
        return executeWithRetry {
            // A 404 from this path becomes an ApiException in handleResponse and, like any
            // exception, is retried by executeWithRetry before it reaches the caller.
            val response = client.get("/api/v1/invoices/$id")
            handleResponse<InvoiceResponseV2>(response).also {
                logger.info("Invoice retrieved", mapOf("id" to it.id))
            }
        }
    }

    /**
     * Creates a one-time payment invoice
     */
    @Suppress("LongParameterList")
    public suspend fun createOneTimePayment(
        email: String,
        offerId: String,
        currency: Currency,
        paymentMethod: PaymentMethod? = null,
        buyerLanguage: Language? = null,
        utmSource: String? = null,
        utmMedium: String? = null,
        utmCampaign: String? = null,
        utmTerm: String? = null,
        utmContent: String? = null,
    ): InvoicePaymentParamsResponse {
        // createInvoice logs again with its own message, so one call gives two info entries.
        logger.info(
            "Creating one-time payment",
            mapOf(
                "email" to email,
                "offerId" to offerId,
                "currency" to currency.value,
            ),
        )
        // Periodicity is forced to ONE_TIME, so callers cannot choose it for this kind of payment.
        return createInvoice(
            email = email,
            offerId = offerId,
            currency = currency,
            periodicity = Periodicity.ONE_TIME,
            paymentMethod = paymentMethod,
            buyerLanguage = buyerLanguage,
            utmSource = utmSource,
            utmMedium = utmMedium,
            utmCampaign = utmCampaign,
            utmTerm = utmTerm,
            utmContent = utmContent,
        )
    }

    /**
     * Creates a recurring subscription payment invoice
     */
    @Suppress("LongParameterList")
    public suspend fun createSubscription(
        email: String,
        offerId: String,
        currency: Currency,
        periodicity: Periodicity,
        paymentMethod: PaymentMethod? = null,
        buyerLanguage: Language? = null,
        utmSource: String? = null,
        utmMedium: String? = null,
        utmCampaign: String? = null,
        utmTerm: String? = null,
        utmContent: String? = null,
    ): InvoicePaymentParamsResponse {
        // require throws IllegalArgumentException before anything is logged or sent.
        require(periodicity != Periodicity.ONE_TIME) {
            "ONE_TIME periodicity is not allowed for subscriptions"
        }
        logger.info(
            "Creating subscription",
            mapOf(
                "email" to email,
                "offerId" to offerId,
                "currency" to currency.value,
                "periodicity" to periodicity.value,
            ),
        )
        // All other arguments pass straight through; only the periodicity check differs from
        // createInvoice.
        return createInvoice(
            email = email,
            offerId = offerId,
            currency = currency,
            periodicity = periodicity,
            paymentMethod = paymentMethod,
            buyerLanguage = buyerLanguage,
            utmSource = utmSource,
            utmMedium = utmMedium,
            utmCampaign = utmCampaign,
            utmTerm = utmTerm,
            utmContent = utmContent,
        )
    }

    /**
     * Gets products list
     */
    @Suppress("LongParameterList")
    public suspend fun getProducts(
        beforeCreatedAt: String? = null,
        contentCategories: FeedItemType? = null,
        productTypes: ProductType? = null,
        feedVisibility: FeedVisibility? = null,
        showAllSubscriptionPeriods: Boolean? = null,
    ): ProductsResponse {
        // Only non-null filters enter the map, so an omitted filter sends no query parameter at
        // all. Enums become their values and the Boolean becomes "true" or "false"; for example,
        // only productTypes gives a one-entry map.
        val params =
            buildMap {
                beforeCreatedAt?.let { put("beforeCreatedAt", it) }
                contentCategories?.let { put("contentCategories", it.value) }
                productTypes?.let { put("productTypes", it.value) }
                feedVisibility?.let { put("feedVisibility", it.value) }
                showAllSubscriptionPeriods?.let { put("showAllSubscriptionPeriods", it.toString()) }
            }

        // The same map is logged as context, so the log shows exactly the filters sent.
        logger.info("Fetching products list", params)
        return executeWithRetry {
            val response =
                client.get("/api/v2/products") {
                    // Each map entry becomes one query parameter on every attempt.
                    params.forEach { (key, value) -> parameter(key, value) }
                }
            handleResponse<ProductsResponse>(response).also {
                // The count is the number of items in this response page.
                logger.info("Products retrieved", mapOf("count" to it.items.size))
            }
        }
    }

    /**
     * Gets detailed information about a product
     */
    public suspend fun getProduct(id: String): ProductItemResponse {
        logger.info("Fetching product details", mapOf("id" to id))
        return executeWithRetry {
            val response = client.get("/api/v2/products/$id")
            handleResponse<ProductItemResponse>(response).also {
                // The logged id is the requested one, not a field read from the response.
                logger.info("Product details retrieved", mapOf("id" to id))
            }
        }
    }

    /**
     * Gets donations URL
     */
    public suspend fun getDonations(): DonationResponse {
        logger.info("Fetching donations URL")
        return executeWithRetry {
            // This endpoint takes no parameters; the response type holds what the API returns.
            val response = client.get("/api/v1/donate")
            handleResponse<DonationResponse>(response).also {
                logger.info("Donations URL retrieved")
            }
        }
    }

    /**
     * Gets sales list with pagination
     */
    public suspend fun getSales(
        page: Int = 1,
        perPage: Int = 10,
    ): SalesResponse {
        // Page and perPage default to 1 and 10 and are sent as given, with no range check here.
        logger.info("Fetching sales list", mapOf("page" to page, "perPage" to perPage))
        return executeWithRetry {
            // This path ends in a slash, unlike the per-product path below.
            val response =
                client.get("/api/v1/sales/") {
                    parameter("page", page)
                    parameter("perPage", perPage)
                }
            handleResponse<SalesResponse>(response).also {
                logger.info("Sales list retrieved", mapOf("count" to it.items.size))
            }
        }
    }

    /**
     * Gets sales for a specific product
     */
    public suspend fun getSalesByProductId(
        productId: String,
        page: Int = 1,
        perPage: Int = 10,
    ): SalesResponse {
        // Same paging defaults as getSales, scoped to one product through the path.
        logger.info("Fetching sales for product", mapOf("productId" to productId, "page" to page, "perPage" to perPage))
        return executeWithRetry {
            val response =
                client.get("/api/v1/sales/$productId") {
                    parameter("page", page)
                    parameter("perPage", perPage)
                }
            handleResponse<SalesResponse>(response).also {
                logger.info("Product sales retrieved", mapOf("productId" to productId, "count" to it.items.size))
            }
        }
    }

    /**
     * Cancels a subscription
     *
     * @param contractId Subscription contract ID
     * @param email User's email address
     * @throws SubscriptionNotFoundException if subscription not found
     * @throws SubscriptionValidationException if request is invalid
     */
    public suspend fun cancelSubscription(
        contractId: String,
        email: String,
    ) {
        // Logged once before the request, regardless of how many retries follow.
        logger.info("Cancelling subscription", mapOf("contractId" to contractId, "email" to email))

        // Any status other than 204 is logged as a warning and thrown as an ApiException whose
        // message carries the status code. This catch sees that exception, or one thrown by the
        // request itself, as the last one left after executeWithRetry gives up.
        try {
            // This block does not use handleResponse. Because a failing status is thrown inside
            // it, a 404 or 400 is retried up to maxAttempts times before the catch below maps it.
            executeWithRetry {
                val response =
                    client.delete("/api/v1/subscriptions") {
                        parameter("contractId", contractId)
                        parameter("email", email)
                    }

                // Only an exact 204 counts as success. A 200 with a body would fall through to the
                // warning and exception.
                if (response.status == HttpStatusCode.NoContent) {
                    logger.info("Subscription cancelled successfully", mapOf("contractId" to contractId, "email" to email))
                } else {
                    logger.warn(
                        "Unexpected response status",
                        mapOf(
                            "status" to response.status.value,
                            "contractId" to contractId,
                            "email" to email,
                        ),
                    )
                    // The response body text is read into the message, and the status code is kept
                    // for the catch below to match on.
                    throw ApiException("HTTP ${response.status.value}: ${response.bodyAsText()}", response.status.value)
                }
            }
        } catch (e: Exception) {
            // An ApiException with status 404 becomes SubscriptionNotFoundException, one with 400
            // becomes SubscriptionValidationException; anything else is rethrown.
            when {
                // The new exception is built only from contractId, and the original ApiException
                // is not attached as its cause.
                e is ApiException && e.statusCode == 404 -> {
                    logger.error("Subscription not found", mapOf("contractId" to contractId, "email" to email))
                    throw SubscriptionNotFoundException(contractId)
                }
                e is ApiException && e.statusCode == 400 -> {
                    // The server's error text is replaced by a fixed message here.
                    logger.error("Subscription cancellation failed - validation error", mapOf("contractId" to contractId, "email" to email))
                    throw SubscriptionValidationException("Invalid request parameters")
                }
                else -> {
                    // The original exception is passed to the logger so its stack trace can be
                    // recorded.
                    logger.error(
                        "Subscription cancellation failed - unexpected error",
                        mapOf("contractId" to contractId, "email" to email, "error" to (e.message ?: "Unknown error")),
                        e,
                    )
                    // Rethrowing keeps the original type, so network errors and other ApiException
                    // statuses reach the caller unchanged.
                    throw e
                }
            }
        }
    }

    /**
     * Verifies webhook signature using the configured secret key
     *
     * @param payload Raw webhook payload string
     * @param signature Webhook signature
     * @return true if signature is valid, false otherwise
     */
    public fun verifyWebhookSignature(
        payload: String,
        signature: String,
    ): Boolean = webhookHandler.verifySignature(payload, signature)

    /**
     * Parses webhook payload into PurchaseWebhookLog object
     *
     * @param payload JSON webhook payload
     * @return Parsed webhook data
     */
    public fun parseWebhook(payload: String): PurchaseWebhookLog = webhookHandler.parseWebhook(payload)

    /**
     * Closes the client and releases resources
     */
    public fun close() {
        // This closes whichever client is in use, including one passed into the constructor.
        client.close()
    }

    /**
     * Executes an operation with retry logic
     */
    private suspend fun <T> executeWithRetry(block: suspend () -> T): T {
        // Worked case: maxAttempts 3, delayMillis 1000, backoffMultiplier 2.0. Attempt 1 fails and
        // waits 1000 ms, attempt 2 fails and waits 2000 ms, attempt 3 fails and breaks. The third
        // exception is thrown after three calls and two waits.
        var lastException: Exception? = null
        var attempt = 0
        var delayMs = config.retryConfig.delayMillis

        // With maxAttempts of zero or less the loop never runs, and the method ends in the
        // RuntimeException below.
        while (attempt < config.retryConfig.maxAttempts) {
            try {
                // Any Exception counts as failure, including ApiException for 400 and 404, so
                // client errors are retried just like network errors.
                return block()
            } catch (e: Exception) {
                lastException = e
                attempt++

                if (attempt >= config.retryConfig.maxAttempts) {
                    // The last failure breaks out without the warning or a sleep, so no delay is
                    // spent before giving up.
                    break
                }

                logger.warn(
                    "Request failed, retrying in ${delayMs}ms",
                    mapOf(
                        "attempt" to attempt,
                        "maxAttempts" to config.retryConfig.maxAttempts,
                        "error" to (e.message ?: "Unknown error"),
                    ),
                )

                delay(delayMs)
                // The product is truncated to a whole number of milliseconds; 1000 with multiplier
                // 1.5 gives 1500, then 2250.
                delayMs = (delayMs * config.retryConfig.backoffMultiplier).toLong()
            }
        }

        // lastException is null only when no attempt ran at all.
        throw lastException ?: RuntimeException("Unknown error during retry")
    }

    /**
     * Handles HTTP response and maps errors
     */
    private suspend inline fun <reified T> handleResponse(response: HttpResponse): T =
        when {
            // Any 2xx status is parsed as T. A parse failure is rethrown as ApiException carrying
            // the real status code and the parse error as its cause.
            response.status.isSuccess() -> {
                try {
                    response.body<T>()
                } catch (e: Exception) {
                    logger.error("Failed to parse response body", throwable = e)
                    throw ApiException("Failed to parse response", response.status.value, e)
                }
            }
            // A 404 is thrown without reading the body, so any server detail is dropped.
            response.status == HttpStatusCode.NotFound -> {
                throw ApiException("Resource not found", 404)
            }
            // A 400 body is decoded as ErrorResponse and its error field becomes the message. If
            // decoding fails, the generic "Bad request" message is used, with the decoding error
            // as its cause.
            response.status == HttpStatusCode.BadRequest -> {
                val errorBody = try {
                    response.body<ErrorResponse>()
                } catch (e: Exception) {
                    throw ApiException("Bad request", 400, e)
                }
                throw ApiException(errorBody.error, 400)
            }
            else -> {
                // Every other status embeds the raw body text. Status 500 with body "oops" gives
                // "HTTP 500: oops", and an unreadable body gives "HTTP 500: Unknown error".
                val errorBody = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    "Unknown error"
                }
                throw ApiException("HTTP ${response.status.value}: $errorBody", response.status.value)
            }
        }

    /**
     * The static check needs only the secret key, with no config, logger or HTTP client.
     */
    public companion object {
        /**
         * Verifies webhook signature without creating a client instance
         */
        public fun verifyWebhook(
            payload: String,
            signature: String,
            secretKey: String,
        ): Boolean = WebhookHandler.verifyWebhook(payload, signature, secretKey)
    }
}
