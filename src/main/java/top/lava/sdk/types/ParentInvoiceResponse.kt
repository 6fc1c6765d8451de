package top.lava.sdk.types

import kotlinx.serialization.Serializable

/** Identifier of a parent invoice. */
@Serializable
data class ParentInvoiceResponse(
    val id: String,
)
