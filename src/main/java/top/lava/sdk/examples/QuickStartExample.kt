/*
 * Runs a sandbox client through four steps: a one-time payment, a monthly subscription, a product
 * listing and a webhook signature check, printing each result to the console. Each network step
 * has its own try block and runBlocking call, so a failure in one is reported and the next step
 * still runs. All steps share one client and its config, and the config also supplies the secret
 * for the final check.
 */
package top.lava.sdk.examples

import kotlinx.coroutines.runBlocking
import top.lava.sdk.Environment
import top.lava.sdk.LavaClientConfig
import top.lava.sdk.LavaTop
import top.lava.sdk.logging.LogLevel
import top.lava.sdk.logging.LoggerConfig
import top.lava.sdk.types.Currency
import top.lava.sdk.types.PaymentMethod
import top.lava.sdk.types.Periodicity

/**
 * Example demonstrating quick start with Lava.top SDK
 */
fun main() {
    println("🚀 Lava.top Kotlin SDK - Quick Start Example")
    println("==========================================")
    
    // Initialize SDK
    val config = LavaClientConfig(
        apiKey = "your-sandbox-api-key-here",
        webhookSecretKey = "your-webhook-secret-here",
        env = Environment.SANDBOX,
        baseURL = System.getenv("LAVA_BASE_URL"),
        logging = LoggerConfig(LogLevel.INFO, enabled = true)
    )
    
    // System.getenv returns null when LAVA_BASE_URL is unset, so the config above may get a null
    // base URL; this one client serves every network call below.
    val client = LavaTop(config)
    
    try {
        // 1. Create one-time payment
        println("\n1️⃣ Создание разового платежа...")
        // runBlocking blocks main until the suspending call returns and rethrows any exception
        // into the surrounding try.
        val payment = runBlocking {
            client.createOneTimePayment(
                email = "test@example.com",
                offerId = "your-offer-id-here",
                currency = Currency.RUB,
                paymentMethod = PaymentMethod.BANK131
            )
        }
        
        println("✅ Платеж создан:")
        println("   ID: ${payment.id}")
        println("   Status: ${payment.status}")
        println("   Amount: ${payment.amountTotal.amount} ${payment.amountTotal.currency}")
        println("   Payment URL: ${payment.paymentUrl}")
        
    } catch (e: Exception) {
        // Only the message is printed, so the stack trace is dropped and main goes on to the
        // subscription step.
        println("❌ Ошибка при создании платежа: ${e.message}")
        println("💡 Убедитесь, что вы указали правильные API ключи и offer ID")
    }
    
    try {
        // 2. Create subscription
        println("\n2️⃣ Создание подписки...")
        val subscription = runBlocking {
            client.createSubscription(
                email = "subscriber@example.com",
                offerId = "your-subscription-offer-id-here",
                currency = Currency.RUB,
                periodicity = Periodicity.MONTHLY
            )
        }
        
        println("✅ Подписка создана:")
        println("   ID: ${subscription.id}")
        println("   Status: ${subscription.status}")
        println("   Amount: ${subscription.amountTotal.amount} ${subscription.amountTotal.currency}")
        
    } catch (e: Exception) {
        println("❌ Ошибка при создании подписки: ${e.message}")
    }
    
    try {
        // 3. Get products
        println("\n3️⃣ Получение списка продуктов...")
        val products = runBlocking {
            client.getProducts()
        }
        
        println("✅ Найдено продуктов: ${products.items.size}")
        // take(3) prints at most the first three items, or fewer if the list is shorter, while the
        // count above covers the whole list.
        products.items.take(3).forEach { product ->
            println("   - ${product.title} (ID: ${product.id})")
        }
        
    } catch (e: Exception) {
        println("❌ Ошибка при получении продуктов: ${e.message}")
    }
    
    // 4. Verify webhook signature
    println("\n4️⃣ Проверка webhook подписи...")
    val payload = """{"eventType":"payment.success","contractId":"123"}"""
    val signature = "example-signature"
    // This step has no try block, so an exception here ends main instead of being reported; it
    // needs no runBlocking because verifyWebhook is called on LavaTop itself and returns directly.
    val isValid = LavaTop.verifyWebhook(
        payload = payload,
        signature = signature,
        secretKey = config.webhookSecretKey
    )
    println("   Подпись валидна: $isValid")
    
    println("\n🎉 Пример завершен!")
    println("📚 Больше примеров: https://repo.example/sdk/tree/main/examples")
}
