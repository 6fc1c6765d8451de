package top.lava.sdk.server

/**
 * Configuration for the webhook server.
 */
data class WebhookServerConfig(
    /** Port to listen on. Default: 8080 */
    val port: Int = 8080,

    /** Host address to bind to. Default: 0.0.0.0 */
    val host: String = "0.0.0.0",

    /** Webhook endpoint path. Default: /webhook */
    val path: String = "/webhook",

    /** Secret key (required) */
    val secretKey: String,
)
