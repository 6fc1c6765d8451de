/*
 * Lists periodicity codes, from one-time through yearly; each value string equals the constant's
 * name.
 */
package top.lava.sdk.types

/**
 * Supported subscription periodicity values.
 */
enum class Periodicity(
    val value: String,
) {
    ONE_TIME("ONE_TIME"),
    MONTHLY("MONTHLY"),
    PERIOD_90_DAYS("PERIOD_90_DAYS"),
    PERIOD_180_DAYS("PERIOD_180_DAYS"),
    PERIOD_YEAR("PERIOD_YEAR"),
}
