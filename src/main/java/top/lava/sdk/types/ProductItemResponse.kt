package top.lava.sdk.types

import kotlinx.serialization.Serializable

/**
 * Lightweight product descriptor.
 *
 * @property id          Product identifier.
 * @property title       Display name, or `null` if not set.
 * @property description Description, or `null` if not set.
 * @property type        Product type identifier.
 * @property offers      Pricing offers for this product, or `null` if not included.
 */
@Serializable
public data class ProductItemResponse(
    val id: String,
    val title: String? = null,
    val description: String? = null,
    val type: String,
    val offers: List<OfferResponse>? = null,
)
