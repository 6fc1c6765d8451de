package top.lava.sdk.types

import kotlinx.serialization.Serializable

/**
 * UTM tags of a purchase; every field may be absent.
 */
@Serializable
data class ClientUtm(
    val utmSource: String? = null,
    val utmMedium: String? = null,
    val utmCampaign: String? = null,
    val utmTerm: String? = null,
    val utmContent: String? = null,
)
