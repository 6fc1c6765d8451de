/*
 * Distinguishes one-time from recurring invoices, each constant carrying its name as a string.
 */
package top.lava.sdk.types

enum class InvoiceType(val value: String) {
    ONE_TIME("ONE_TIME"),
    RECURRING("RECURRING")
}
