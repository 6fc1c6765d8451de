/*
 * Models a serializable invoice record that nests receipt, buyer, product and client UTM data.
 */
package top.lava.sdk.types

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceResponseV2(
    val id: String,
    val type: String,
    val datetime: String,
    val status: String,
    val receipt: ReceiptResponse,
    val buyer: BuyerResponse,
    val product: ProductResponse,
    val parentInvoice: ParentInvoiceResponse? = null,
    val subscriptionStatus: String? = null,
    val subscriptionDetails: SubscriptionDetails? = null,
    val clientUtm: InvoiceClientUtm
)
