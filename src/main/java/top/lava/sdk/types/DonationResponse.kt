package top.lava.sdk.types

import kotlinx.serialization.Serializable

/** Link to the donation page. */
@Serializable
data class DonationResponse(
    val url: String,
)
