package top.lava.sdk.types

import kotlinx.serialization.Serializable

/**
 * Paginated list of sales.
 */
@Serializable
data class SalesResponse(
    val items: List<Sale>,
    val total: Int,
    val page: Int,
    val perPage: Int,
)
