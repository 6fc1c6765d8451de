package top.lava.sdk.types

import kotlinx.serialization.Serializable

/**
 * Represents a sale entity with details about the transaction.
 *
 * @property id The identifier of the sale.
 * @property offerId The identifier of the related offer.
 * @property email The email address associated with the sale.
 * @property amount The amount of the sale.
 * @property currency The currency associated with the sale.
 * @property status The current status of the sale, represented as a string.
 * @property createdAt The creation time of the sale, as a string.
 */
@Serializable
public data class Sale(
    public val id: String,
    public val offerId: String,
    public val email: String,
    public val amount: Int,
    public val currency: String,
    public val status: String,
    public val createdAt: String
)
