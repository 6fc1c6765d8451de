/*
 * Defines the subscription statuses, each pairing a constant with its identical string in value.
 */
package top.lava.sdk.types

/** Subscription lifecycle status. */
enum class SubscriptionStatus(val value: String) {
    ACTIVE("ACTIVE"),
    CANCELLED("CANCELLED"),
    FAILED("FAILED"),
}
