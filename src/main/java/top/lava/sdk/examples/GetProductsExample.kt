/*
 * A console walk-through of the SDK client. It builds one LavaTop from a sandbox config, lists
 * products with their offers, and runs a filtered course query. It then tries a one-time payment
 * and a detail lookup for the first listed product, reads one page of sales, and fetches a
 * donation URL. The payment, detail, sales and donation steps each have their own try/catch, so a
 * failure prints a message and the next step still runs. The finally block closes the client
 * whether or not anything failed.
 */
package top.lava.sdk.examples

import kotlinx.coroutines.runBlocking
import top.lava.sdk.Environment
import top.lava.sdk.LavaClientConfig
import top.lava.sdk.LavaTop
import top.lava.sdk.logging.LogLevel
import top.lava.sdk.logging.LoggerConfig
import top.lava.sdk.types.Currency
import top.lava.sdk.types.FeedItemType
import top.lava.sdk.types.FeedVisibility
import top.lava.sdk.types.Language
import top.lava.sdk.types.PaymentMethod
import top.lava.sdk.types.ProductType

/**
 * Пример получения информации о продуктах
 * Демонстрирует использование различных фильтров и параметров
 */
fun main() = runBlocking {
    // Инициализация SDK
    val config = LavaClientConfig(
        apiKey = "your-api-key",
        webhookSecretKey = "your-webhook-secret",
        env = Environment.SANDBOX,
        baseURL = System.getenv("LAVA_BASE_URL"),
        logging = LoggerConfig(
            level = LogLevel.INFO
        )
    )
    
    // The client is created before the try so the finally block can reach it and close it. An
    // exception thrown by the constructor itself is not caught by this function.
    val lava = LavaTop(config)
    
    try {
        // Получение списка всех продуктов
        println("🔍 Получение списка продуктов...")
        
        // This first listing has no filters, and its result is reused later by the payment and
        // detail steps, so those steps run only when it returns at least one item.
        val allProducts = lava.getProducts()
        println("📦 Найдено продуктов: ${allProducts.items.size}")
        
        // Вывод информации о каждом продукте
        allProducts.items.forEach { product ->
            println("\n📋 Продукт: ${product.title ?: "Без названия"}")
            println("   ID: ${product.id}")
            println("   Тип: ${product.type}")
            println("   Описание: ${product.description ?: "Нет описания"}")
            
            // Вывод информации о предложениях
            product.offers?.forEach { offer ->
                println("   💰 Предложение: ${offer.name ?: "Без названия"}")
                println("      ID: ${offer.id}")
                // Offers use a safe call but prices are iterated directly. A price with no amount
                // prints as 0.0.
                offer.prices.forEach { price ->
                    println("      💵 Цена: ${price.amount ?: 0.0} ${price.currency} (${price.periodicity})")
                }
            }
        }
        
        // Получение только курсов
        println("\n🎓 Получение только курсов...")
        // The course query has no local try/catch. If it throws, control jumps to the outer catch
        // and the payment, detail, sales and donation steps are all skipped.
        val courses = lava.getProducts(
            contentCategories = FeedItemType.PRODUCT,
            productTypes = ProductType.COURSE,
            feedVisibility = FeedVisibility.ONLY_VISIBLE
        )
        
        println("📚 Найдено курсов: ${courses.items.size}")
        
        // Пример создания платежа для первого продукта
        if (allProducts.items.isNotEmpty()) {
            val firstProduct = allProducts.items.first()
            // This yields null both when offers is null and when it is empty. In either case no
            // payment is attempted.
            val firstOffer = firstProduct.offers?.firstOrNull()
            
            if (firstOffer != null) {
                println("\n💳 Создание тестового платежа для продукта '${firstProduct.title}'...")
                
                try {
                    // The email, currency, method and UTM values are fixed test values. Any
                    // exception from this call is reported below and does not stop the remaining
                    // steps.
                    val payment = lava.createOneTimePayment(
                        email = "test@example.com",
                        offerId = firstOffer.id,
                        currency = Currency.RUB,
                        paymentMethod = PaymentMethod.BANK131,
                        buyerLanguage = Language.RU,
                        utmSource = "example",
                        utmMedium = "test",
                        utmCampaign = "demo"
                    )
                    
                    println("✅ Платеж создан:")
                    println("   ID: ${payment.id}")
                    println("   Статус: ${payment.status}")
                    println("   Сумма: ${payment.amountTotal.amount} ${payment.amountTotal.currency}")
                    println("   🌐 Ссылка для оплаты: ${payment.paymentUrl}")
                    
                } catch (e: Exception) {
                    println("❌ Ошибка при создании платежа: ${e.message}")
                }
            }
        }
        
        // Получение информации о конкретном продукте
        if (allProducts.items.isNotEmpty()) {
            // This reuses the id from the first listing instead of making a new query. Null fields
            // in the result print as the text null through string templates.
            val productId = allProducts.items.first().id
            println("\n🔍 Получение детальной информации о продукте...")
            
            try {
                val productDetails = lava.getProduct(productId)
                println("📋 Детали продукта:")
                println("   Название: ${productDetails.title}")
                println("   Описание: ${productDetails.description}")
                println("   Тип: ${productDetails.type}")
                // A missing offers list is counted as 0.
                println("   Количество предложений: ${productDetails.offers?.size ?: 0}")
                
            } catch (e: Exception) {
                println("❌ Ошибка при получении деталей продукта: ${e.message}")
            }
        }
        
        // Получение списка продаж
        println("\n💰 Получение списка продаж...")
        
        try {
            // Only page 1 with up to 10 items is requested. The printed line compares the size of
            // that page with the total reported in the response.
            val sales = lava.getSales(page = 1, perPage = 10)
            println("📊 Найдено продаж: ${sales.items.size} из ${sales.total}")
            
            sales.items.forEach { sale ->
                println("   💳 Продажа ${sale.id}: ${sale.amount} ${sale.currency} (${sale.status})")
                println("      Покупатель: ${sale.email}")
                println("      Дата: ${sale.createdAt}")
            }
            
        } catch (e: Exception) {
            println("❌ Ошибка при получении продаж: ${e.message}")
        }
        
        // Получение URL для донатов
        println("\n🎁 Получение URL для донатов...")
        
        try {
            val donation = lava.getDonations()
            println("💝 URL для донатов: ${donation.url}")
            
        } catch (e: Exception) {
            println("❌ Ошибка при получении URL для донатов: ${e.message}")
        }
        
    } catch (e: Exception) {
        // This catches failures from the unguarded steps, which are the initial listing and the
        // course query.
        println("❌ Общая ошибка: ${e.message}")
        e.printStackTrace()
    } finally {
        // Закрытие клиента
        lava.close()
        // Printed from finally, so this appears even after an error and after the client is
        // closed.
        println("\n✅ Работа завершена")
    }
}
