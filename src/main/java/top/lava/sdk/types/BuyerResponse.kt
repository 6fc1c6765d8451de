/*
 * Pairs a buyer's email with a card mask string.
 */
package top.lava.sdk.types

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding needs both.
 */
@Serializable
data class BuyerResponse(val email: String, val cardMask: String)
