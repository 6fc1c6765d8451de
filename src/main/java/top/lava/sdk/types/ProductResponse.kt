/*
 * Serializable pair of a product's name and offer, both required non-null strings.
 */
package top.lava.sdk.types

import kotlinx.serialization.Serializable

@Serializable
data class ProductResponse(
    val name: String,
    val offer: String,
)
