/*
 * Tests the older repair tools through the program's menu: 0 opens it, the cube name follows, each
 * item takes its answers, and 0 leaves. These tools work in the backup, serverLog, transactionLog
 * and repair folders under the working folder. Because those folders are not in a temporary
 * folder, they are removed before and after each test. The tests cover picking the newest backup,
 * unpacking logs from a given day on, and checking, searching and executing transaction logs.
 */
package kd.bos.olap.repairTools

import java.io.File
import java.util.zip.GZIPOutputStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The old tools work in the folders of the working folder, the tools' root. */
class OldToolsTest {
    private val root = File(System.getProperty("user.dir"))
    private val repair = File(root, "repair")
    /**
     * Execution leaves its cells in the repairOlap database inside repair.
     */
    private val cells by lazy { File(repair, "repairOlap/sales/cube.data") }

    /**
     * Cleaning both before and after keeps folders left by a failed run from reaching the next
     * test.
     */
    @BeforeEach
    @AfterEach
    fun clean() {
        listOf("backup", "serverLog", "transactionLog", "repair", "work").forEach { File(root, it).deleteRecursively() }
    }

    /**
     * Returns standard output only.
     */
    private fun oldTools(vararg answers: String) = runTools(input = "0\nsales\n" + answers.joinToString("") { "$it\n" } + "0\n").out

    private fun repairLog(name: String, text: String) = File(repair, name).also { repair.mkdirs() }.writeText(text)

    private fun gzip(file: File, text: String) {
        file.parentFile.mkdirs()
        GZIPOutputStream(file.outputStream()).use { it.write(text.toByteArray()) }
    }

    @Test
    fun `restore picks the newest backup by the time in its name`() {
        val backups = File(root, "backup/sales").also { it.mkdirs() }
        // There are two backups: the newer name holds the full sales log and the older only the
        // metadata, so the restored cells show which one was used.
        for ((time, log) in listOf("20260102000000" to salesLog, "20260101000000" to metadataCommand + "\n")) {
            val database = File(root, "work/$time/database")
            buildCube(database, "sales", log)
            runTools("function=backup", "sales", database.path, File(root, "work/$time").path)
            // The backup is the only plain file ending in .backup in the work folder, which also
            // holds the database folder; renaming gives it the cube-and-time name the old tool
            // looks for.
            File(root, "work/$time").listFiles()!!.single { it.isFile && it.name.endsWith(".backup") }
                .renameTo(File(backups, "sales-$time.backup"))
        }
        // Giving the newer backup the oldest modification time shows that the choice goes by the
        // time in the name.
        File(backups, "sales-20260102000000.backup").setLastModified(0)
        assertTrue(oldTools("1", "Y").contains("sales-20260102000000.backup"))
        assertEquals(listOf("2024,Beijing,100", "2025,Shanghai,200"), cells.readLines())
    }

    @Test
    fun `unpacking takes the rolled logs from the day on and copies the current ones`() {
        // The day-12 server log falls before the chosen day and must not be unpacked. The current
        // logs are copied whatever their day, and unpacked names lose .gz.
        gzip(File(root, "serverLog/olap_server_2026-03-13.0.log.gz"), "server 13\n")
        gzip(File(root, "serverLog/olap_server_2026-03-12.0.log.gz"), "server 12\n")
        gzip(File(root, "transactionLog/transaction_2026-03-13.1.log.gz"), "transaction 13\n")
        File(root, "serverLog/olap_server.log").writeText("server now\n")
        File(root, "transactionLog/transaction.log").writeText("transaction now\n")
        oldTools("2", "2026-03-13")
        assertEquals(listOf("olap_server.log", "olap_server_2026-03-13.0.log", "transaction.log", "transaction_2026-03-13.1.log"),
            repair.list()!!.sorted())
        assertEquals("transaction 13\n", File(repair, "transaction_2026-03-13.1.log").readText())
    }

    @Test
    fun `the check prints every bad line, or only the first when answered N`() {
        repairLog("transaction_2026-03-13.0.log", "$saveCommand\nnot,a,command\n\n{broken\n")
        // A backup command is valid JSON but not one of the three kinds the transaction log keeps,
        // so it counts as a bad line.
        repairLog("transaction.log", """{"type":"backup.v1"}""" + "\n")
        val all = oldTools("3", "Y")
        assertTrue(all.contains("transaction_2026-03-13.0.log - 4 - {broken") && all.contains("transaction.log - 1 -"))
        assertFalse(all.contains("not,a,command"))
        val first = oldTools("3", "N")
        assertTrue(first.contains("- 4 - {broken") && !first.contains("transaction.log - 1 -"))
    }

    @Test
    fun `search finds a server log's command in the transaction logs of its day`() {
        repairLog("olap_server_2026-03-13.0.log", "10:00 execute $saveCommand\n10:01 execute {\"type\":\"backup.v1\"}\n")
        repairLog("transaction_2026-03-12.0.log", "$saveCommand\n")
        repairLog("transaction_2026-03-13.0.log", "$metadataCommand\n$saveCommand\n2024,Beijing,1\n\n")
        val found = oldTools("4", "olap_server_2026-03-13.0.log 1", "4", "olap_server_2026-03-13.0.log 2")
        assertTrue(found.contains("找到命令: transaction_2026-03-13.0.log 第 2 行"))
        assertFalse(found.contains("transaction_2026-03-12.0.log 第"))
        assertTrue(found.contains("只支持 Computing、Metadata、Save 类型的命令，因为"))
    }

    @Test
    fun `execution runs from the start line of one log to the end line of another`() {
        repairLog("transaction_2026-03-13.0.log", "$metadataCommand\n$saveCommand\n2024,Beijing,100\n\n$saveCommand\n2025,Shanghai,200\n\n")
        repairLog("transaction_2026-03-13.1.log", "$saveCommand\n2024,Shanghai,300\n\n$saveCommand\n2025,Beijing,400\n\n$saveCommand\n2024,Beijing,700\n\n")
        oldTools("5", "transaction_2026-03-13.0.log -1 transaction_2026-03-13.0.log 1 1",
            "5", "transaction_2026-03-13.0.log 5 transaction_2026-03-13.1.log 4 1")
        assertEquals(listOf("2025,Shanghai,200", "2024,Shanghai,300", "2025,Beijing,400"), cells.readLines())
        // A start file not found in repair stops the item before anything runs.
        assertTrue(oldTools("5", "transaction_2026-03-14.0.log -1 transaction.log -1 1").contains("没有 transactionLog 文件 transaction_2026-03-14.0.log"))
    }
}
