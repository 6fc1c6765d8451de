/*
 * Describes an error reply: message, optional string details, and timestamp.
 */
package top.lava.sdk.types

import kotlinx.serialization.Serializable

/**
 * Decoding sets details to null when the field is absent.
 */
@Serializable
data class ErrorResponse(
    val error: String,
    val details: Map<String, String>? = null,
    val timestamp: String,
)
