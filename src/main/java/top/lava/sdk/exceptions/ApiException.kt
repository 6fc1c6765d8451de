package top.lava.sdk.exceptions

/**
 * Generic API exception for cases where the error is not specifically categorized.
 */
class ApiException(message: String, val statusCode: Int? = null, cause: Throwable? = null) :
    LavaTopException(message, cause)
