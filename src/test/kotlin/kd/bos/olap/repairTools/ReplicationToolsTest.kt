/*
 * Tests the replication functions through the program's entry point, using function arguments or
 * typed answers in a temporary folder. It covers writing and reading the LSN and olap control
 * files, and rejecting a non-numeric value typed in the menu. It also covers turning redo files
 * into text, full backup and recovery, and the indicator files counted from a service folder.
 */
package kd.bos.olap.repairTools

import java.io.DataOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReplicationToolsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `lsn control written then read gives the values back, and a missing one is not found`() {
        val control = File(dir, "lsn.control").path
        runTools("function=updateLSNControl", control, "12", "34")
        // Reading prints the two values on one line, in the order they were written.
        assertEquals("recoveryStartLSN = 12, recoveryEndLSN = 34\n", runTools("function=readLSNControl", control).out)
        // A missing control file gives a message rather than an exception.
        assertTrue(runTools("function=readLSNControl", "$control.missing").out.contains("未能找到 control 文件"))
    }

    @Test
    fun `olap control written then read gives the values back`() {
        val control = File(dir, "olap.control").path
        runTools("function=updateOlapControl", control, "1", "2", "3")
        assertEquals("recoveryStartLSN = 1, recoveryEndLSN = 2, checkPointLSN = 3\n", runTools("function=readOlapControl", control).out)
    }

    @Test
    fun `a non-numeric LSN typed in the menu leaves the control file as it was`() {
        val control = File(dir, "lsn.control").path
        runTools("function=updateLSNControl", control, "12", "34")
        // Menu item 9 is given the path, 56 and abc; abc fails, and the file still holds 12 and
        // 34, so nothing is written when a value is not numeric.
        val out = runTools(input = "1\n9\n$control\n56\nabc\n0\n").out
        assertTrue(out.contains("输入有误，不能为转为数值类型"))
        assertTrue(runTools("function=readLSNControl", control).out.contains("recoveryStartLSN = 12, recoveryEndLSN = 34"))
    }

    @Test
    fun `redo logs are parsed to text in LSN order within the range`() {
        val redo = File(dir, "redo").also { it.mkdirs() }
        // Each redo file is a run of records, a long LSN followed by a UTF string, written out of
        // order and spread over two files.
        for ((name, records) in mapOf("a.redo" to listOf(5L to "five", 1L to "one", 9L to "nine"), "b.redo" to listOf(7L to "seven", 3L to "three"))) {
            DataOutputStream(File(redo, name).outputStream()).use { out ->
                records.forEach { out.writeLong(it.first); out.writeUTF(it.second) }
            }
        }
        val parsed = File(dir, "parsed.txt")
        // The range 3 to 7 includes both ends and drops 1 and 9. Records from both files come out
        // merged in LSN order, with one LSN, a tab and the text per line.
        runTools("function=parseRedo", redo.path, parsed.path, "3", "7")
        assertEquals(listOf("3\tthree", "5\tfive", "7\tseven"), parsed.readLines())
    }

    @Test
    fun `a full backup recovered into an empty folder gives the same files`() {
        val database = File(dir, "database")
        buildCube(database, "sales")
        runTools("function=totalBackup", database.path, File(dir, "backups").path)
        val backup = File(dir, "backups").listFiles()!!.single()
        // The full backup is a folder named by 14 digits followed by _total.
        assertTrue(Regex("\\d{14}_total").matches(backup.name))
        val restored = File(dir, "restored")
        runTools("function=totalRecovery", backup.path, restored.path)
        // Every file of the database must come back with the same text at the same relative path.
        for (file in database.walk().filter { it.isFile }) {
            assertEquals(file.readText(), File(restored, file.relativeTo(database).path).readText())
        }
    }

    @Test
    fun `indicators count cubes, redo files and commands by the command log names`() {
        val service = File(dir, "service")
        buildCube(File(service, "database"), "sales")
        // An empty command log whose name ends at 10 sets the command count, while the cube's own
        // log ends at 3.
        File(service, "database/sales/commands_3_10.log").writeText("")
        File(service, "redoDir").mkdirs()
        File(service, "redoDir/1.redo").writeText("x")
        File(service, "redoDir/2.redo").writeText("x")
        runTools("function=totalBackup", File(service, "database").path, File(service, "backupDir").path)
        // Item 16 runs on the service folder, with three empty answers.
        runTools(input = "1\n16\n${service.path}\n\n\n\n0\n")
        val results = File(service, "indicators").listFiles()!!
        assertEquals(5, results.size)
        val total = results.single { it.name.endsWith("-total.txt") }.readLines()
        assertEquals(listOf("cube总数量:1", "redo文件总数量:2", "命令总共执行数量:10"), listOf(total[0], total[2], total[4]))
        val today = SimpleDateFormat("yyyyMMdd").format(Date())
        // The command count is dated today because the logs were written now; the backup date line
        // also starts with today.
        assertEquals("$today:10", results.single { it.name.endsWith("-commandsNumDate.txt") }.readLines()[1])
        assertTrue(results.single { it.name.endsWith("-backupDate.txt") }.readLines()[1].startsWith("$today:"))
    }
}
