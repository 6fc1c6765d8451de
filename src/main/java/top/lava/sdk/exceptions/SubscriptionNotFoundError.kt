package top.lava.sdk.exceptions

/**
 * Exception thrown when a subscription is not found.
 */
class SubscriptionNotFoundError(contractId: String) : LavaTopException("Subscription with contract ID '$contractId' not found")
