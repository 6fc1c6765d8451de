package top.lava.sdk.types

import kotlinx.serialization.Serializable

/** Product named in a purchase webhook. */
@Serializable
data class WebhookProduct(
    val title: String,
)
