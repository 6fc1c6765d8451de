/*
 * Serializable record of one purchase webhook event, with product, buyer, contract, amount,
 * status, and optional tracking or error details.
 */
package top.lava.sdk.types

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be missing when decoding; every other field is required.
 */
@Serializable
data class PurchaseWebhookLog(
    val eventType: String,
    val product: WebhookProduct,
    val contractId: String,
    val parentContractId: String? = null,
    val buyer: WebhookBuyer,
    val amount: Double,
    val currency: String,
    val status: String,
    val timestamp: String,
    val clientUtm: ClientUtm? = null,
    val errorMessage: String? = null
)
