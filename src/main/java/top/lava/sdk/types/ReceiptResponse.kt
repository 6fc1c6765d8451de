/*
 * Serializable receipt holding an amount, its currency and a fee.
 */
package top.lava.sdk.types

import kotlinx.serialization.Serializable

@Serializable
public data class ReceiptResponse(
    public val amount: Double,
    public val currency: String,
    public val fee: Double
)
