/*
 * Enumerates invoice statuses, each carrying a string value equal to its name.
 */
package top.lava.sdk.types

enum class InvoiceStatus(val value: String) {
    NEW("NEW"),
    IN_PROGRESS("IN_PROGRESS"),
    COMPLETED("COMPLETED"),
    FAILED("FAILED")
}
