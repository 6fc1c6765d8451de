/*
 * Creates a monthly subscription, reads back its invoice by the returned id, then cancels it, all
 * inside one runBlocking so the suspending client calls run in order. One try covers every step,
 * so a failure at any point skips the remaining steps, and the finally block closes the client
 * either way.
 */
package top.lava.sdk.examples

import kotlinx.coroutines.runBlocking
import top.lava.sdk.Environment
import top.lava.sdk.LavaClientConfig
import top.lava.sdk.LavaTop
import top.lava.sdk.logging.LogLevel
import top.lava.sdk.logging.LoggerConfig
import top.lava.sdk.types.Currency
import top.lava.sdk.types.Language
import top.lava.sdk.types.PaymentMethod
import top.lava.sdk.types.Periodicity

fun main() = runBlocking {
    val lava = LavaTop(
        LavaClientConfig(
            apiKey = "your-api-key",
            webhookSecretKey = "your-webhook-secret",
            env = Environment.SANDBOX,
            baseURL = System.getenv("LAVA_BASE_URL"),
            logging = LoggerConfig(
                level = LogLevel.INFO
            )
        )
    )

    try {
        // Create subscription
        println("Создание подписки...")
        val subscription = lava.createSubscription(
            email = "user@example.com",
            offerId = "monthly_plan",
            currency = Currency.RUB,
            periodicity = Periodicity.MONTHLY,
            paymentMethod = PaymentMethod.BANK131,
            buyerLanguage = Language.RU
        )
        
        println("Подписка создана:")
        println("  ID: ${subscription.id}")
        println("  Статус: ${subscription.status}")
        println("  Сумма: ${subscription.amountTotal.amount} ${subscription.amountTotal.currency}")
        println("  Ссылка для оплаты: ${subscription.paymentUrl}")

        // Get invoice information
        println("\nПолучение информации о платеже...")
        // The invoice is looked up by the id that createSubscription returned, so this call must
        // come after creation.
        val invoiceInfo = lava.getInvoices(
            id = subscription.id
        )
        
        println("Информация о платеже:")
        println("  ID: ${invoiceInfo.id}")
        println("  Тип: ${invoiceInfo.type}")
        println("  Статус: ${invoiceInfo.status}")
        println("  Покупатель: ${invoiceInfo.buyer.email}")
        println("  Продукт: ${invoiceInfo.product.name}")
        println("  Предложение: ${invoiceInfo.product.offer}")

        // Cancel subscription
        println("\nОтмена подписки...")
        // Cancels using the same id and the same email given at creation.
        lava.cancelSubscription(subscription.id, "user@example.com")
        println("Подписка успешно отменена")

    } catch (e: Exception) {
        println("Ошибка: ${e.message}")
        // The stack trace shows which call in the sequence failed, which the message alone does
        // not.
        e.printStackTrace()
    } finally {
        // Runs on both success and failure, so the client is closed after its last use.
        lava.close()
    }
}
