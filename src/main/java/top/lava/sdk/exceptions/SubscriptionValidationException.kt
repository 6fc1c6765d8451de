package top.lava.sdk.exceptions

/**
 * Exception thrown when subscription data validation fails.
 */
class SubscriptionValidationException(message: String, val details: Map<String, String> = emptyMap()) :
    LavaTopException("Subscription validation failed: $message")
