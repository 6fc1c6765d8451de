/*
 * Checks LavaLogger's output by redirecting System.err while a logging call runs. The tests cover
 * the plain and JSON line formats and the level threshold, and confirm that a disabled logger
 * writes nothing.
 */
package top.lava.sdk.logging

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LavaLoggerTest {
    /** What slf4j-simple writes to standard error while [block] runs. */
    private fun stderrOf(block: () -> Unit): String {
        val original = System.err
        val captured = ByteArrayOutputStream()
        // autoflush is true so the line is in the buffer before System.err is restored.
        System.setErr(PrintStream(captured, true))
        try {
            block()
        } finally {
            // Restored in finally so a failing block cannot leave later tests writing into the
            // buffer.
            System.setErr(original)
        }
        return captured.toString()
    }

    @Test
    fun `lines are written plain or as JSON`() {
        val plain = stderrOf { LavaLogger(LoggerConfig()).info("Invoice created", mapOf("id" to "42", "count" to 2)) }
        // Plain lines append the context map as [key=value, ...] in the map's insertion order.
        assertTrue(plain.trimEnd().endsWith("Invoice created [id=42, count=2]"), plain)

        val json = stderrOf { LavaLogger(LoggerConfig(format = LogFormat.JSON)).warn("Retrying", mapOf("attempt" to 2)) }
        // In JSON, context values are written as strings: the integer 2 appears as "2".
        assertTrue(json.trimEnd().endsWith("""{"message": "Retrying", "attempt": "2"}"""), json)
    }

    @Test
    fun `lines below the configured level are dropped`() {
        val logger = LavaLogger(LoggerConfig(level = LogLevel.WARN))
        assertEquals("", stderrOf { logger.debug("debug line") })
        assertEquals("", stderrOf { logger.info("info line") })
        assertTrue("error line" in stderrOf { logger.error("error line") })
        // enabled = false silences even ERROR, which is above every level.
        assertEquals("", stderrOf { LavaLogger(LoggerConfig(enabled = false)).error("silenced") })
    }
}
