/*
 * Tests the settings reader against small settings files written into a temporary folder. It
 * covers reading the user and both task configs, and writing a value back to the file. It also
 * checks that the key at fault is named when one is missing or not numeric. Each test writes its
 * own file, so nothing carries over between tests.
 */
package kd.bos.olap.autoProxys

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ConfigManagerTest {
    @TempDir
    lateinit var dir: File

    /**
     * Writes a configs element with one tab-indented config line per pair, in the given order, and
     * returns the file's path for ConfigManager.
     */
    private fun settings(vararg configs: Pair<String, String>): String {
        val file = File(dir, "settings.xml")
        file.writeText("<configs>\n" + configs.joinToString("") { "\t<config key=\"${it.first}\" value=\"${it.second}\"/>\n" } + "</configs>\n")
        return file.path
    }

    private val comparison = arrayOf(
        "serverIP1" to "127.0.0.1", "serverIP2" to "localhost", "username" to "admin", "executeComparisonTask" to "true",
        "comparisonHour" to "2", "comparisonMinute" to "30", "comparisonSecond" to "0", "comparisonTaskInterval" to "86400",
        "comparisonNumber" to "3", "comparisonInterval" to "60",
    )

    @Test
    fun `reads the settings and both task configs`() {
        val config = ConfigManager(settings(*comparison))
        // Only a username is set, so the second part of the user pair is expected to be null.
        assertEquals(Pair("admin", null), config.user)
        assertEquals(ComparisonTaskConfig("127.0.0.1", "localhost", 2, 30, 0, 86400L, 3, 60), config.comparisonTaskConfig)
        // No synchronization time or interval key is given, so that config is expected to take -1,
        // 0, 0 and 300 along with the comparison task's servers.
        assertEquals(SynchronizationTaskConfig("127.0.0.1", "localhost", -1, 0, 0, 300L), config.synchronizationTaskConfig)
        // The text form is a line break, the synchronization config, another line break, then the
        // comparison config.
        assertEquals("\n${config.synchronizationTaskConfig}\n${config.comparisonTaskConfig}", config.toString())
    }

    @Test
    fun `addOrUpdateValue changes one value and adds a new key`() {
        val path = settings(*comparison)
        // Each change goes through a fresh ConfigManager on the same path and a third one reads
        // them back, so the changes must reach the file and not just memory.
        ConfigManager(path).addOrUpdateValue("comparisonHour", "4")
        ConfigManager(path).addOrUpdateValue("newKey", "x")
        val config = ConfigManager(path)
        assertEquals(4, config.comparisonTaskConfig.comparisonHour)
        // A new key is expected as a config element in the same self-closing form as the rest.
        assertTrue(File(path).readText().contains("<config key=\"newKey\" value=\"x\"/>"))
    }

    @Test
    fun `a missing serverIP1 or a non-numeric comparison key is named`() {
        // With serverIP1 absent, the constructor itself throws and names the key.
        val missing = assertThrows<RuntimeException> { ConfigManager(settings("serverIP2" to "127.0.0.1", "executeComparisonTask" to "false")) }
        assertEquals("serverIP1 未在配置文件配置", missing.message)
        // comparisonHour appears twice here, and the later, non-numeric value is the one read;
        // construction succeeds, and the error comes only when comparisonTaskConfig is read.
        val config = ConfigManager(settings(*comparison, "comparisonHour" to "two"))
        val nonNumeric = assertThrows<RuntimeException> { config.comparisonTaskConfig }
        assertEquals("comparisonHour 应配置为数值类型", nonNumeric.message)
    }
}
