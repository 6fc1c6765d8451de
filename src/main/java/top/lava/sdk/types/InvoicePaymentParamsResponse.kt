/*
 * Carries an invoice's id, status, total amount and optional payment link.
 */
package top.lava.sdk.types

import kotlinx.serialization.Serializable

/**
 * When paymentUrl is missing from the input, it decodes to null.
 */
@Serializable
data class InvoicePaymentParamsResponse(
    val id: String,
    val status: String,
    val amountTotal: AmountTotalDto,
    val paymentUrl: String? = null,
)
