package top.lava.sdk.exceptions

/**
 * Generic API exception for cases where the error is not specifically categorized.
 */
class LavaApiException(message: String, val statusCode: Int? = null, cause: Throwable? = null) :
    LavaTopException(message, cause)
