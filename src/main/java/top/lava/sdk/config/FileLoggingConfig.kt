/*
 * Serializable file-logging settings; fields missing from decoded input keep these defaults.
 */
package top.lava.sdk.config

import kotlinx.serialization.Serializable

@Serializable
data class FileLoggingConfig(
    val level: String = "INFO",
    val format: String = "PLAIN",
    val enabled: Boolean = true,
)
