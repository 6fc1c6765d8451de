package top.lava.sdk.exceptions

/**
 * Exception thrown when there is a configuration error.
 */
class ConfigurationException(message: String) : LavaTopException(message)
