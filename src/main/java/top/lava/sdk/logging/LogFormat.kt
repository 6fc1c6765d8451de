package top.lava.sdk.logging

/**
 * Format for log messages.
 */
enum class LogFormat {
    /**
     * JSON puts the message and metadata into one brace-wrapped line.
     */
    JSON,
    PLAIN
}
