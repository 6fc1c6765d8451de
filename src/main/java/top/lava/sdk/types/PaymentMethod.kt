/*
 * Lists payment method codes; each value string equals the constant's name exactly.
 */
package top.lava.sdk.types

/**
 * Supported payment methods.
 */
enum class PaymentMethod(
    val value: String,
) {
    BANK131("BANK131"),
    UNLIMINT("UNLIMINT"),
    PAYPAL("PAYPAL"),
    STRIPE("STRIPE"),
}
