/*
 * Holds retry defaults: three attempts, a 1000-millisecond delay and a backoff multiplier of 2.0.
 */
package top.lava.sdk

data class RetryConfig(
  val maxAttempts: Int = 3,
  val delayMillis: Long = 1000L,
  val backoffMultiplier: Double = 2.0
)
