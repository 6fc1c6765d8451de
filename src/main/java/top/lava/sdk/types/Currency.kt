package top.lava.sdk.types

/**
 * Supported payment currencies.
 */
enum class Currency(val value: String) {
    RUB("RUB"),
    USD("USD"),
}
