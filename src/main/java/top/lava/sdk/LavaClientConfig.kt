/*
 * Bundles client settings: API and webhook keys, an optional base URL or environment, timeout,
 * logging, proxy and retry policy.
 */
package top.lava.sdk

import top.lava.sdk.logging.LoggerConfig

data class LavaClientConfig(
  val apiKey: String,
  val webhookSecretKey: String,
  val baseURL: String? = null,
  val env: Environment? = null,
  val timeout: Long = 10_000L,
  val logging: LoggerConfig = LoggerConfig(),
  val proxy: ProxyConfig? = null,
  val retryConfig: RetryConfig = RetryConfig()
)
