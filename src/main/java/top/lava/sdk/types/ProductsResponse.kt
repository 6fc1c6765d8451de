/*
 * Serializable wrapper holding a list of product items in the field items.
 */
package top.lava.sdk.types

import kotlinx.serialization.Serializable

@Serializable
data class ProductsResponse(
    val items: List<ProductItemResponse>,
)
