package top.lava.sdk.types

import kotlinx.serialization.Serializable

/**
 * Carries price data.
 *
 * @property amount    Numeric price value, or `null` if not set.
 * @property currency  Currency code.
 * @property periodicity Billing period.
 */
@Serializable
public data class PriceDto(
    val amount: Double? = null,
    val currency: String,
    val periodicity: String,
)
