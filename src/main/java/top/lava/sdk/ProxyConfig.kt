/*
 * Describes a proxy by host and port, with the protocol defaulting to http.
 */
package top.lava.sdk

data class ProxyConfig(
  val host: String,
  val port: Int,
  val protocol: String = "http"
)
