package top.lava.sdk.exceptions

/**
 * Base class of every exception thrown by the SDK.
 */
open class LavaTopException(message: String, cause: Throwable? = null) : Exception(message, cause)
