package top.lava.sdk.types

import kotlinx.serialization.Serializable

/**
 * Extended subscription details.
 */
@Serializable
data class SubscriptionDetails(
    val expiredAt: String? = null,
    val terminatedAt: String? = null,
    val cancelledAt: String? = null,
)
