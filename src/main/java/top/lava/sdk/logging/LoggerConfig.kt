package top.lava.sdk.logging

/**
 * Configuration for the logger.
 */
data class LoggerConfig(
    val level: LogLevel = LogLevel.INFO,
    val format: LogFormat = LogFormat.PLAIN,
    val enabled: Boolean = true
)
