/*
 * Pairs a currency string with a whole-number amount.
 */
package top.lava.sdk.types

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding needs both.
 */
@Serializable
data class AmountTotalDto(val currency: String, val amount: Int)
