/*
 * Checks ConfigLoader's two sources: a JSON file, whose lowercase level and format names must map
 * to the enums, and the process environment. The timeout is expected as a Long in both.
 */
package top.lava.sdk.config

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import top.lava.sdk.Environment
import top.lava.sdk.logging.LogFormat
import top.lava.sdk.logging.LogLevel
import top.lava.sdk.logging.LoggerConfig

class ConfigLoaderTest {
    @Test
    fun `a config file is read, a missing one throws`() {
        val file = File.createTempFile("config", ".json")
        file.writeText(
            """{"apiKey":"file-api-key","webhookSecretKey":"file-secret","env":"production","timeout":2500,
               "logging":{"level":"debug","format":"json"}}""",
        )
        val config = ConfigLoader.loadFromFile(file.path)
        // The file is deleted right after loading, so the second load below reads a path that no
        // longer exists.
        file.delete()
        assertEquals("file-api-key", config.apiKey)
        assertEquals("file-secret", config.webhookSecretKey)
        assertEquals(Environment.PRODUCTION, config.env)
        assertEquals(2500L, config.timeout)
        // enabled is not in the file, so it must default to true.
        assertEquals(LoggerConfig(LogLevel.DEBUG, LogFormat.JSON, enabled = true), config.logging)

        // A missing file must give IllegalArgumentException rather than an I/O exception.
        assertFailsWith<IllegalArgumentException> { ConfigLoader.loadFromFile(file.path) }
    }

    @Test
    fun `the environment is read`() {
        // The variables are set for the test JVM in pom.xml's Surefire configuration.
        val config = ConfigLoader.loadFromEnvironment()
        assertEquals("env-api-key", config.apiKey)
        assertEquals("env-webhook-secret", config.webhookSecretKey)
        assertEquals(Environment.PRODUCTION, config.env)
        assertEquals(2500L, config.timeout)
        assertEquals(LogLevel.WARN, config.logging.level)
    }
}
