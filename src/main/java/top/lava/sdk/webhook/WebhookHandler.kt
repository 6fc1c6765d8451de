/*
 * Checks HMAC-SHA256 signatures on webhook payloads and decodes the payloads into
 * PurchaseWebhookLog objects. The key and payload are UTF-8 encoded, and the digest is written as
 * lowercase hex. That hex must match the supplied signature exactly. The companion function runs
 * the same check without an instance or logger. Verifying and parsing are separate calls, so the
 * caller chooses whether to verify before parsing.
 */
package top.lava.sdk.webhook

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import top.lava.sdk.logging.LavaLogger
import top.lava.sdk.types.PurchaseWebhookLog

/**
 * Webhook handler for purchase notifications
 */
class WebhookHandler(
    private val secretKey: String,
    private val logger: LavaLogger
) {
    /**
     * Unknown JSON keys are ignored, so extra fields in a payload do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        /**
         * Verify webhook signature helper
         */
        fun verifyWebhook(payload: String, signature: String, secretKey: String): Boolean {
            // Every exception, including an invalid key or a missing algorithm, becomes false
            // instead of propagating.
            return try {
                val mac = Mac.getInstance("HmacSHA256")
                val secretKeySpec = SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "HmacSHA256")
                mac.init(secretKeySpec)
                
                val hash = mac.doFinal(payload.toByteArray(Charsets.UTF_8))
                // Each byte becomes two lowercase hex digits, with negative bytes printed
                // unsigned, so -1 becomes "ff". The 32-byte digest yields 64 characters.
                val expectedSignature = hash.joinToString("") { "%02x".format(it) }
                
                // The comparison is case-sensitive, so an uppercase-hex signature is rejected.
                signature == expectedSignature
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Verify webhook signature for security
     */
    fun verifySignature(payload: String, signature: String): Boolean {
        logger.debug("Verifying webhook signature", mapOf("signature" to signature))
        
        // The RuntimeExceptions thrown by calculateSignature are caught here, logged and turned
        // into false.
        return try {
            val expectedSignature = calculateSignature(payload)
            val isValid = signature == expectedSignature
            
            if (isValid) {
                logger.debug("Webhook signature is valid")
            } else {
                logger.warn("Webhook signature is invalid", mapOf(
                    "received" to signature
                ))
            }
            
            isValid
        } catch (e: Exception) {
            logger.error("Error verifying webhook signature", throwable = e)
            false
        }
    }

    /**
     * Parse webhook payload
     */
    fun parseWebhook(payload: String): PurchaseWebhookLog {
        logger.debug("Parsing webhook payload")
        
        return try {
            val webhook = json.decodeFromString<PurchaseWebhookLog>(payload)
            logger.info("Webhook parsed successfully", mapOf(
                "eventType" to webhook.eventType,
                "contractId" to webhook.contractId
            ))
            webhook
        } catch (e: Exception) {
            logger.error("Error parsing webhook payload", throwable = e)
            // Every decode failure is rethrown as one exception type with the original cause
            // attached.
            throw IllegalArgumentException("Invalid webhook payload", e)
        }
    }

    /**
     * Calculate HMAC signature for webhook verification
     */
    private fun calculateSignature(payload: String): String {
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            val secretKeySpec = SecretKeySpec(
                secretKey.toByteArray(Charsets.UTF_8),
                "HmacSHA256"
            )
            mac.init(secretKeySpec)
            
            val hash = mac.doFinal(payload.toByteArray(Charsets.UTF_8))
            hash.joinToString("") { "%02x".format(it) }
        } catch (e: NoSuchAlgorithmException) {
            // Checked crypto exceptions are rethrown unchecked, and verifySignature then catches
            // them.
            throw RuntimeException("HmacSHA256 algorithm not available", e)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Invalid secret key", e)
        }
    }
}
