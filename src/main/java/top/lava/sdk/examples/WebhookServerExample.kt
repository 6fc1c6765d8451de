/*
 * Runs a standalone receiver for payment and subscription notifications. It builds a logger and a
 * server config, then passes WebhookServer a handler that branches on each notification's event
 * type, writing a structured log entry and a console line for each one. After start() returns,
 * main suspends in an endless delay loop, and the finally block is the only place stop() is
 * called.
 */
package top.lava.sdk.examples

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import top.lava.sdk.logging.LavaLogger
import top.lava.sdk.logging.LogLevel
import top.lava.sdk.logging.LoggerConfig
import top.lava.sdk.server.WebhookServer
import top.lava.sdk.server.WebhookServerConfig

/**
 * Пример использования webhook сервера для получения уведомлений от Lava Top
 */
fun main() = runBlocking {
    // Создаем логгер
    val logger = LavaLogger(LoggerConfig(LogLevel.INFO))
    
    // Конфигурация сервера
    val serverConfig = WebhookServerConfig(
        port = 8080,
        host = "0.0.0.0",
        path = "/webhook",
        secretKey = "your-webhook-secret-key" // Секретный ключ для проверки подписи
    )
    
    // Создаем webhook сервер с обработчиком уведомлений
    val webhookServer = WebhookServer(
        config = serverConfig,
        logger = logger,
        eventHandler = { webhook ->
            // Обрабатываем полученные уведомления
            when (webhook.eventType) {
                "payment.success" -> {
                    // The field map puts the buyer's email and product title from nested objects
                    // next to the contract id, amount and currency, so one entry holds the whole
                    // successful payment.
                    logger.info("Платеж успешен", mapOf(
                        "contractId" to webhook.contractId,
                        "amount" to webhook.amount,
                        "currency" to webhook.currency,
                        "buyer" to webhook.buyer.email,
                        "product" to webhook.product.title
                    ))
                    
                    // Здесь можно добавить логику для обработки успешного платежа
                    // Например, обновить статус заказа в базе данных
                    println("✅ Предоставляем доступ к продукту '${webhook.product.title}' для ${webhook.buyer.email}")
                }
                
                "payment.failed" -> {
                    // A null errorMessage is replaced with "Unknown error" so that the map never
                    // holds a null value.
                    logger.warn("Платеж не прошел", mapOf(
                        "contractId" to webhook.contractId,
                        "buyer" to webhook.buyer.email,
                        "error" to (webhook.errorMessage ?: "Unknown error")
                    ))
                    
                    // Unlike the log entry above, this line uses errorMessage directly, so a
                    // missing message prints as the text "null".
                    println("❌ Платеж не прошел для ${webhook.buyer.email}: ${webhook.errorMessage}")
                }
                
                "subscription.recurring.payment.success" -> {
                    // A recurring payment may have no parent contract, so a null parentContractId
                    // is logged as "None".
                    logger.info("Успешный рекуррентный платеж", mapOf(
                        "contractId" to webhook.contractId,
                        "parentContractId" to (webhook.parentContractId ?: "None"),
                        "amount" to webhook.amount,
                        "buyer" to webhook.buyer.email
                    ))
                    
                    println("🔄 Подписка продлена для ${webhook.buyer.email}")
                }
                
                "subscription.recurring.payment.failed" -> {
                    logger.warn("Неудачный рекуррентный платеж", mapOf(
                        "contractId" to webhook.contractId,
                        "parentContractId" to (webhook.parentContractId ?: "None"),
                        "buyer" to webhook.buyer.email,
                        "error" to (webhook.errorMessage ?: "Unknown error")
                    ))
                    
                    println("⚠️ Не удалось продлить подписку для ${webhook.buyer.email}: ${webhook.errorMessage}")
                }
                
                "subscription.cancelled" -> {
                    logger.info("Подписка отменена", mapOf(
                        "contractId" to webhook.contractId,
                        "buyer" to webhook.buyer.email
                    ))
                    
                    println("🚫 Подписка отменена для ${webhook.buyer.email}")
                }
                
                else -> {
                    // Any event type string that does not exactly match one of the five literals
                    // above ends up here, including differences in case.
                    logger.warn("Неизвестный тип события", mapOf("eventType" to webhook.eventType))
                    println("❓ Неизвестное событие: ${webhook.eventType}")
                }
            }
        }
    )
    
    // Запускаем сервер
    println("🚀 Запуск webhook сервера...")
    println("📡 Сервер будет слушать на http://${serverConfig.host}:${serverConfig.port}${serverConfig.path}")
    println("🔑 Используется секретный ключ для проверки подписи")
    println("📋 Для тестирования отправьте POST запрос на webhook URL")
    
    // The keep-alive loop below is reached only after start() returns.
    webhookServer.start()
    
    // Держим программу запущенной
    try {
        println("✨ Webhook сервер запущен. Нажмите Ctrl+C для остановки...")
        
        // Простая бесконечная петля для поддержания работы сервера
        while (true) {
            // The loop has no break, so the try block can only exit through an exception. delay
            // suspends the coroutine instead of blocking the thread.
            delay(1000)
        }
        
    } catch (e: Exception) {
        // Catching Exception also catches the CancellationException that delay throws when the
        // coroutine is cancelled, so cancellation prints here before shutdown.
        println("Ошибка сервера: ${e.message}")
    } finally {
        println("🛑 Останавливаем webhook сервер...")
        // Runs whether or not the catch block ran, so any exception that leaves the try block
        // still stops the server.
        webhookServer.stop()
        println("✅ Сервер остановлен")
    }
}
