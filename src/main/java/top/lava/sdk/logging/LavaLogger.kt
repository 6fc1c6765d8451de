package top.lava.sdk.logging

import kotlinx.serialization.json.JsonPrimitive
import mu.KotlinLogging

/**
 * Logger for Lava Top SDK operations.
 *
 * Supports debug, info, warn, and error levels with optional JSON formatting.
 */
class LavaLogger(private val config: LoggerConfig) {
    private val logger = KotlinLogging.logger {}

    /**
     * Logs a debug message with optional metadata.
     *
     * @param message The log message
     * @param metadata Optional metadata to include in the log
     */
    fun debug(message: String, metadata: Map<String, Any?>? = null) {
        // DEBUG is the lowest ordinal, so this exact match gives the same result as
        // shouldLog(DEBUG).
        if (config.enabled && config.level == LogLevel.DEBUG) {
            // Formatting runs only after the level check, so filtered calls never build the
            // string.
            val logMessage = formatMessage(message, metadata)
            logger.debug { logMessage }
        }
    }

    /**
     * Logs an info message with optional metadata.
     *
     * @param message The log message
     * @param metadata Optional metadata to include in the log
     */
    fun info(message: String, metadata: Map<String, Any?>? = null) {
        if (config.enabled && shouldLog(LogLevel.INFO)) {
            val logMessage = formatMessage(message, metadata)
            logger.info { logMessage }
        }
    }

    /**
     * Logs a warning message with optional metadata.
     *
     * @param message The log message
     * @param metadata Optional metadata to include in the log
     */
    fun warn(message: String, metadata: Map<String, Any?>? = null) {
        if (config.enabled && shouldLog(LogLevel.WARN)) {
            val logMessage = formatMessage(message, metadata)
            logger.warn { logMessage }
        }
    }

    /**
     * Logs an error message with optional metadata and throwable.
     *
     * @param message The log message
     * @param metadata Optional metadata to include in the log
     * @param throwable Optional throwable to include in the log
     */
    fun error(message: String, metadata: Map<String, Any?>? = null, throwable: Throwable? = null) {
        if (config.enabled && shouldLog(LogLevel.ERROR)) {
            val logMessage = formatMessage(message, metadata)
            if (throwable != null) {
                // The throwable goes to the logger separately so its stack trace is kept.
                logger.error(throwable) { logMessage }
            } else {
                logger.error { logMessage }
            }
        }
    }

    /**
     * Checks if a log level should be output based on the configured level.
     */
    private fun shouldLog(level: LogLevel): Boolean {
        // Relies on LogLevel declaration order. With level WARN (ordinal 2), WARN and ERROR pass
        // while INFO (1) is dropped.
        return level.ordinal >= config.level.ordinal
    }

    /**
     * Formats a log message with optional metadata.
     */
    private fun formatMessage(message: String, metadata: Map<String, Any?>?): String {
        return when (config.format) {
            LogFormat.JSON -> {
                val data = mutableMapOf<String, Any?>("message" to message)
                if (metadata != null) {
                    // Added after "message", so a metadata key named "message" replaces the log
                    // text.
                    data.putAll(metadata)
                }
                // Every value, numbers and null included, is written as a quoted string of its
                // toString form, with quotes, backslashes and line breaks escaped.
                data.entries.joinToString(prefix = "{", postfix = "}", separator = ", ") { 
                    "${JsonPrimitive(it.key)}: ${JsonPrimitive(it.value.toString())}" 
                }
            }
            LogFormat.PLAIN -> {
                // Null and empty metadata both give the bare message, with no brackets.
                if (metadata.isNullOrEmpty()) {
                    message
                } else {
                    "$message [${metadata.entries.joinToString(", ") { "${it.key}=${it.value}" }}]"
                }
            }
        }
    }
}
