/*
 * Maps each deployment environment to the gateway base URL it targets.
 */
package top.lava.sdk

enum class Environment(
  val baseUrl: String
) {
  SANDBOX("https://gate.sandbox.lava.top"),
  PRODUCTION("https://gate.lava.top")
}
