package top.lava.sdk.types

import kotlinx.serialization.Serializable

/** Buyer named in a purchase webhook. */
@Serializable
data class WebhookBuyer(
    val email: String,
)
