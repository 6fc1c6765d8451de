/*
 * Runnable example that builds one sandbox client with debug logging and then calls each SDK
 * operation in sequence on it. Every network call sits in its own try/catch, so a failing request
 * only prints its message and the next step still runs. A second client built from a config file
 * is opened and closed straight away and is not used afterwards. The shared client is closed only
 * at the end, after the webhook checks.
 */
package top.lava.sdk.examples

import kotlinx.coroutines.runBlocking
import top.lava.sdk.Environment
import top.lava.sdk.LavaClientConfig
import top.lava.sdk.LavaTop
import top.lava.sdk.config.ConfigLoader
import top.lava.sdk.logging.LogLevel
import top.lava.sdk.logging.LoggerConfig
import top.lava.sdk.types.Currency
import top.lava.sdk.types.FeedItemType
import top.lava.sdk.types.FeedVisibility
import top.lava.sdk.types.Language
import top.lava.sdk.types.PaymentMethod
import top.lava.sdk.types.Periodicity
import top.lava.sdk.types.ProductType

/*
 * Пример базового использования Lava SDK
 * 
 * Этот файл демонстрирует основные возможности SDK
 */

/**
 * Главная функция с примерами использования
 */
fun main() = runBlocking {
    // 1. Создание клиента
    val client = LavaTop(
        LavaClientConfig(
            apiKey = "your-api-key",
            webhookSecretKey = "your-webhook-secret",
            env = Environment.SANDBOX,
            baseURL = System.getenv("LAVA_BASE_URL"),
            logging = LoggerConfig(level = LogLevel.DEBUG)
        )
    )
    
    // Any exception thrown while loading the file, constructing the client or closing it lands in
    // the catch below. The example then carries on with the client built directly above.
    try {
        // 2. Альтернативный способ - из файла конфигурации
        val configFromFile = ConfigLoader.loadFromFile("config.json")
        val clientFromFile = LavaTop(configFromFile)
        println("Клиент создан из файла конфигурации")
        // This client is closed at once because every later call goes through the first client. If
        // loading throws, this line is never reached.
        clientFromFile.close()
        
    } catch (e: Exception) {
        println("Config file not found, using direct configuration")
    }
    
    // 3. Получение списка продуктов
    try {
        // The three filters are passed as enum values. The result is read only through its items
        // list.
        val products = client.getProducts(
            contentCategories = FeedItemType.PRODUCT,
            productTypes = ProductType.COURSE,
            feedVisibility = FeedVisibility.ALL
        )
        
        println("Найдено продуктов: ${products.items.size}")
        products.items.forEach { product ->
            println("Продукт: ${product.title} (ID: ${product.id})")
        }
    } catch (e: Exception) {
        println("Ошибка при получении продуктов: ${e.message}")
    }
    
    // 4. Создание разового платежа
    try {
        // The email, offer id and UTM values are passed as literals. If the API rejects them, only
        // the exception message is printed.
        val payment = client.createOneTimePayment(
            email = "client@example.com",
            offerId = "your-offer-id",
            currency = Currency.RUB,
            paymentMethod = PaymentMethod.BANK131,
            buyerLanguage = Language.RU,
            utmSource = "google",
            utmMedium = "cpc",
            utmCampaign = "test_campaign"
        )
        
        println("Платеж создан: ${payment.id}")
        println("Ссылка для оплаты: ${payment.paymentUrl}")
        
    } catch (e: Exception) {
        println("Ошибка при создании платежа: ${e.message}")
    }
    
    // 5. Создание подписки
    try {
        // The subscription uses different currency, payment method and language values from the
        // one-time payment above. The only subscription-specific argument is periodicity.
        val subscription = client.createSubscription(
            email = "user@example.com",
            offerId = "monthly-plan-id",
            currency = Currency.USD,
            periodicity = Periodicity.MONTHLY,
            paymentMethod = PaymentMethod.STRIPE,
            buyerLanguage = Language.EN
        )
        
        println("Подписка создана: ${subscription.id}")
        println("Ссылка для оплаты: ${subscription.paymentUrl}")
        
    } catch (e: Exception) {
        println("Ошибка при создании подписки: ${e.message}")
    }
    
    // 6. Получение информации о платеже
    try {
        // With an id given, the result is read as a single invoice whose status, buyer and product
        // are dereferenced directly.
        val invoice = client.getInvoices(
            id = "invoice-id"
        )
        
        println("Статус платежа: ${invoice.status}")
        println("Покупатель: ${invoice.buyer.email}")
        println("Продукт: ${invoice.product.name}")
        
    } catch (e: Exception) {
        println("Ошибка при получении информации о платеже: ${e.message}")
    }
    
    // 7. Отмена подписки
    try {
        // The call's result is ignored. The success message prints only when no exception is
        // thrown.
        client.cancelSubscription(
            contractId = "contract-id",
            email = "user@example.com"
        )
        
        println("Подписка успешно отменена")
        
    } catch (e: Exception) {
        println("Ошибка при отмене подписки: ${e.message}")
    }
    
    // 8. Получение списка продаж
    try {
        // Requests the first page with 20 entries per page. The count printed is the size of the
        // returned items.
        val sales = client.getSales(
            page = 1,
            perPage = 20
        )
        
        println("Найдено продаж: ${sales.items.size}")
        sales.items.forEach { sale ->
            println("Продажа: ${sale.id}, сумма: ${sale.amount} ${sale.currency}")
        }
        
    } catch (e: Exception) {
        println("Ошибка при получении продаж: ${e.message}")
    }
    
    // 9. Получение URL для донатов
    try {
        val donation = client.getDonations()
        println("URL для донатов: ${donation.url}")
        
    } catch (e: Exception) {
        println("Ошибка при получении URL для донатов: ${e.message}")
    }
    
    // 10. Верификация webhook подписи
    val webhookPayload = """{"eventType":"payment.success","contractId":"123"}"""
    // Both checks below use this exact payload string and signature. The instance method takes its
    // secret from the client config ("your-webhook-secret"), while the static call is given
    // "webhook-secret" explicitly. The two results can therefore differ for the same input.
    val webhookSignature = "signature-from-header"
    
    // Используем настроенный webhookSecret
    val isValid = client.verifyWebhookSignature(
        payload = webhookPayload,
        signature = webhookSignature
    )
    println("Подпись webhook валидна: $isValid")
    
    // Или используем статический метод
    val isValidStatic = LavaTop.verifyWebhook(
        payload = webhookPayload,
        signature = webhookSignature,
        secretKey = "webhook-secret"
    )
    // The static check needs no client instance, only the payload, the signature and the secret.
    println("Подпись webhook валидна (статический метод): $isValidStatic")
    
    // 11. Закрытие клиента
    client.close()
}
