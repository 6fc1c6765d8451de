package top.lava.sdk.config

import kotlinx.serialization.Serializable

/**
 * Configuration loaded from JSON file
 */
@Serializable
data class FileConfig(
    val apiKey: String,
    val webhookSecretKey: String,
    val baseURL: String? = null,
    val env: String? = null,
    val timeout: Long = 10000L,
    val logging: FileLoggingConfig? = null
)
