/*
 * Carries invoice request data for kotlinx.serialization; email, offerId and currency must be
 * given, while the other fields default to null.
 */
package top.lava.sdk.types

import kotlinx.serialization.Serializable

@Serializable
internal data class InvoiceRequestDto(
    val email: String,
    val offerId: String,
    val currency: String,
    val periodicity: String? = null,
    val paymentMethod: String? = null,
    val buyerLanguage: String? = null,
    val clientUtm: ClientUtm? = null,
)
