package top.lava.sdk.types

/**
 * UTM tags as an invoice reports them: the same fields as [ClientUtm].
 */
typealias InvoiceClientUtm = ClientUtm
