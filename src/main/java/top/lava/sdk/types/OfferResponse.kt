package top.lava.sdk.types

import kotlinx.serialization.Serializable

/** An offer with its prices. */
@Serializable
data class OfferResponse(
    val id: String,
    val name: String? = null,
    val description: String? = null,
    val prices: List<PriceDto>,
)
