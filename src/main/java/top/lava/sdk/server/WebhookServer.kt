/*
 * Runs an embedded Netty server that receives signed purchase webhooks on a configured POST path
 * and exposes a GET /health check. Each POST reads the body and signature header, verifies them
 * with WebhookHandler, parses the body, and passes the result to the caller's suspend eventHandler
 * before replying. start must run before stop has any effect.
 */
package top.lava.sdk.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import top.lava.sdk.logging.LavaLogger
import top.lava.sdk.types.PurchaseWebhookLog
import top.lava.sdk.webhook.WebhookHandler

/**
 * Embedded HTTP server for receiving webhooks
 */
class WebhookServer(
    private val config: WebhookServerConfig,
    private val logger: LavaLogger,
    private val eventHandler: suspend (PurchaseWebhookLog) -> Unit
) {
    /**
     * Built once from config.secretKey, so every request is verified and parsed against the same
     * key.
     */
    private val webhookHandler: WebhookHandler = WebhookHandler(config.secretKey, logger)
    /**
     * Null until start runs; stop skips the shutdown call while it is still null.
     */
    private var server: ApplicationEngine? = null

    /**
     * Starts the webhook server
     */
    fun start() {
        logger.info(
            "Starting webhook server",
            mapOf(
                "host" to config.host,
                "port" to config.port,
                "path" to config.path
            )
        )

        // start(wait = false) returns right after launch, so start() does not block the calling
        // thread while Netty serves requests.
        server = embeddedServer(Netty, port = config.port, host = config.host) {
            routing {
                post(config.path) {
                    try {
                        // Get request body
                        val payload = call.receiveText()
                        // X-Signature is checked first, then Signature; if neither header is
                        // present, an empty string is still passed to verifySignature.
                        val signature = call.request.headers["X-Signature"]
                            ?: call.request.headers["Signature"]
                            ?: ""

                        logger.debug("Received webhook", mapOf("signature" to signature, "payloadSize" to payload.length))

                        // Verify signature
                        if (!webhookHandler.verifySignature(payload, signature)) {
                            logger.warn("Invalid webhook signature")
                            // Answering 400 and returning here means unverified payloads are never
                            // parsed or handed to eventHandler.
                            call.response.status(HttpStatusCode.BadRequest)
                            call.respond("Invalid signature")
                            return@post
                        }

                        // Parse webhook
                        val webhookData = webhookHandler.parseWebhook(payload)

                        // Handle event
                        eventHandler(webhookData)

                        // Reached only if both parsing and eventHandler finished without throwing.
                        logger.info(
                            "Webhook processed successfully",
                            mapOf(
                                "eventType" to webhookData.eventType,
                                "contractId" to webhookData.contractId
                            )
                        )

                        call.response.status(HttpStatusCode.OK)
                        call.respond("OK")

                    } catch (e: Exception) {
                        // Any exception from reading, parsing or eventHandler lands here and
                        // becomes a 500 reply.
                        logger.error("Error processing webhook", throwable = e)
                        call.response.status(HttpStatusCode.InternalServerError)
                        call.respond("Error processing webhook")
                    }
                }

                get("/health") {
                    // Replies with a fixed OK and does no signature check.
                    call.response.status(HttpStatusCode.OK)
                    call.respond("OK")
                }
            }
        }.start(wait = false)

        logger.info("Webhook server started successfully")
    }

    /**
     * Stops the webhook server
     */
    fun stop() {
        logger.info("Stopping webhook server")
        // Allows a 1000 ms grace period and a 2000 ms overall timeout; the server reference is not
        // cleared afterward.
        server?.stop(1000, 2000)
        logger.info("Webhook server stopped")
    }
}
