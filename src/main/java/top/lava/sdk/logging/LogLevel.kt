package top.lava.sdk.logging

/**
 * Log level for the SDK.
 */
enum class LogLevel {
    /**
     * Declaration order sets severity, because shouldLog compares ordinals.
     */
    DEBUG,
    INFO,
    WARN,
    ERROR
}
