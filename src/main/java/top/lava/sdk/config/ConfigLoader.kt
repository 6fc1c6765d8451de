/*
 * Builds a LavaClientConfig either from process environment variables or from a JSON file decoded
 * into FileConfig. Both paths match environment and log level text case-insensitively, and unknown
 * text falls back to a null environment and INFO level. The shared Json instance is only read.
 */
package top.lava.sdk.config

import java.io.File

import kotlinx.serialization.json.Json

import top.lava.sdk.Environment
import top.lava.sdk.LavaClientConfig
import top.lava.sdk.logging.LogFormat
import top.lava.sdk.logging.LogLevel
import top.lava.sdk.logging.LoggerConfig

object ConfigLoader {
    
    /**
     * Unknown keys are skipped instead of failing decoding, so extra fields in the config file are
     * tolerated.
     */
    private val json = Json { ignoreUnknownKeys = true }
    
    /**
     * Load configuration from environment variables
     */
    fun loadFromEnvironment(): LavaClientConfig {
        // An unset key or secret throws IllegalArgumentException, but an empty value is accepted.
        val apiKey = System.getenv("LAVA_API_KEY") ?: throw IllegalArgumentException("LAVA_API_KEY environment variable is required")
        val webhookSecretKey = System.getenv("LAVA_WEBHOOK_SECRET_KEY") ?: throw IllegalArgumentException("LAVA_WEBHOOK_SECRET_KEY environment variable is required")
        val baseURL = System.getenv("LAVA_BASE_URL")
        // Any other value becomes a null environment, for example "Staging" gives null.
        val env = System.getenv("LAVA_ENV")?.let { envStr ->
            when (envStr.lowercase()) {
                "sandbox" -> Environment.SANDBOX
                "production" -> Environment.PRODUCTION
                else -> null
            }
        }
        // Non-numeric text such as "10s" makes toLongOrNull return null, so the 10000 default is
        // used.
        val timeout = System.getenv("LAVA_TIMEOUT")?.toLongOrNull() ?: 10000L
        
        val logLevel = System.getenv("LAVA_LOG_LEVEL")?.let { levelStr ->
            when (levelStr.uppercase()) {
                "INFO" -> LogLevel.INFO
                "WARN" -> LogLevel.WARN
                "DEBUG" -> LogLevel.DEBUG
                "ERROR" -> LogLevel.ERROR
                else -> LogLevel.INFO
            }
        } ?: LogLevel.INFO
        
        // toBoolean is true only for "true" in any case, so "yes" or "1" disables logging, while
        // an unset variable leaves it enabled.
        val logEnabled = System.getenv("LAVA_LOGGING_ENABLED")?.toBoolean() ?: true
        // The format is not read from the environment here, so LoggerConfig supplies its default.
        val loggerConfig = LoggerConfig(
            level = logLevel,
            enabled = logEnabled
        )
        
        return LavaClientConfig(
            apiKey = apiKey,
            webhookSecretKey = webhookSecretKey,
            baseURL = baseURL,
            env = env,
            timeout = timeout,
            logging = loggerConfig
        )
    }
    
    /**
     * Load configuration from a JSON file
     * @param configPath Path to the config.json file (defaults to "config.json")
     */
    fun loadFromFile(configPath: String = "config.json"): LavaClientConfig {
        val configFile = File(configPath)
        // Only existence is checked, so a directory or unreadable path fails later in readText.
        if (!configFile.exists()) {
            throw IllegalArgumentException("Config file not found: $configPath")
        }
        
        val configContent = configFile.readText()
        // Malformed JSON or a missing apiKey or webhookSecretKey throws a SerializationException.
        val fileConfig = json.decodeFromString<FileConfig>(configContent)
        
        val environment = fileConfig.env?.let { envStr ->
            when (envStr.lowercase()) {
                "sandbox" -> Environment.SANDBOX
                "production" -> Environment.PRODUCTION
                else -> null
            }
        }
        
        val loggerConfig = fileConfig.logging?.let { logging ->
            val logLevel = when (logging.level.uppercase()) {
                "INFO" -> LogLevel.INFO
                "WARN" -> LogLevel.WARN
                "DEBUG" -> LogLevel.DEBUG
                "ERROR" -> LogLevel.ERROR
                else -> LogLevel.INFO
            }

            // An unrecognised format such as "xml" falls back to PLAIN.
            val logFormat = when (logging.format.uppercase()) {
                "JSON" -> LogFormat.JSON
                "PLAIN" -> LogFormat.PLAIN
                else -> LogFormat.PLAIN
            }

            // Without a logging section, the trailing elvis below uses an all-default
            // LoggerConfig.
            LoggerConfig(
                level = logLevel,
                format = logFormat,
                enabled = logging.enabled
            )
        } ?: LoggerConfig()
        
        return LavaClientConfig(
            apiKey = fileConfig.apiKey,
            webhookSecretKey = fileConfig.webhookSecretKey,
            baseURL = fileConfig.baseURL,
            env = environment,
            timeout = fileConfig.timeout,
            logging = loggerConfig
        )
    }
}
