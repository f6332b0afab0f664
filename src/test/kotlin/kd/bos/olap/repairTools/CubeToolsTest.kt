/*
 * Drives the cube functions through the program's entry point, against a cube built in a temporary
 * folder. It covers log redo over a backup with and without stopping on error, redo of every cube,
 * desensitization, metadata downgrade, the bitmap check, metadata reduction, and JSON export and
 * import. Function runs pass name=value and plain arguments. Menu runs type their answers on
 * standard input, where 1 opens the newer menu and 0 leaves it. Each test checks the files left on
 * disk and, for some, the printed output.
 */
package kd.bos.olap.repairTools

import java.io.File
import java.lang.reflect.InvocationTargetException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CubeToolsTest {
    @TempDir
    lateinit var dir: File

    private val database by lazy { File(dir, "database").also { buildCube(it, "sales") } }
    private val cube by lazy { File(database, "sales") }

    /** A second metadata version that no longer declares 2025, which a cell still uses. */
    private fun addMetadataVersion() {
        // Reruns the metadata command with member 2025 renamed 2026, so the cube's newest metadata
        // lacks a member its cells still hold.
        buildCube(database, "sales", metadataCommand.replace("\"2025\"", "\"2026\"") + "\n")
    }

    /** A backup at version 3, and a log folder whose version 4 fails and version 5 saves a cell. */
    private fun redo(stopOnError: String): Output {
        // The backup is at version 3, matching the three commands of the sales log.
        runTools("function=backup", "sales", database.path, File(dir, "backups").path)
        val logs = File(dir, "logs")
        // The redo log folder needs the log from version 0 to 3 as well as the new one.
        File(cube, "commands_0_3.log").copyTo(File(logs, "commands_0_3.log"))
        // Version 4's cell line lacks its value, which makes that command fail; version 5 saves a
        // full cell. A blank line ends each save's cells.
        File(logs, "commands_3_5.log").writeText("$saveCommand\n2024,Beijing\n\n$saveCommand\n2024,Shanghai,300\n\n")
        val backup = File(dir, "backups").listFiles()!!.single()
        // The arguments, in order, are the cube, the target database folder, the log folder, the
        // backup file, the error file and the stop-on-error flag.
        return runTools("function=transactionLogRedo", "sales", File(dir, "target").path, logs.path, backup.path,
            File(dir, "error.txt").path, stopOnError)
    }

    @Test
    fun `redo rebuilds the cube over the backup and writes the failed command to the error file`() {
        // With 0, the failing command is recorded and the redo goes on to version 5.
        val output = redo("0")
        assertTrue(File(dir, "target/sales/cube.data").readLines().contains("2024,Shanghai,300"))
        val errors = File(dir, "error.txt").readLines()
        assertEquals(1, errors.size)
        // Each error line starts with the command's version and a tab, followed by the command.
        assertTrue(errors[0].startsWith("4\t$saveCommand"))
        assertTrue(output.err.contains("2/2") && output.err.contains("报错命令个数: 1"))
        // Closing the bar ends its thread.
        assertTrue(Thread.getAllStackTraces().keys.filter { it.name == "ProgressBar" }.all { it.join(1000); !it.isAlive })
    }

    @Test
    fun `redo with stop on error stops at the failing command`() {
        // With 1, the redo stops; the failure surfaces wrapped in InvocationTargetException, and
        // the target stays at version 3 without the version 5 cell.
        assertThrows<InvocationTargetException> { redo("1") }
        assertEquals("3", File(dir, "target/sales/cube.version").readText())
        assertFalse(File(dir, "target/sales/cube.data").readText().contains("300"))
    }

    @Test
    fun `total redo rebuilds only the cubes that kept their whole log`() {
        // restored comes from a backup rather than from its own full log, and the total redo is
        // expected to leave it out while rebuilding sales with the same cells.
        runTools("function=backup", "sales", database.path, File(dir, "backups").path)
        runTools("function=recovery", "restored", database.path, File(dir, "backups").listFiles()!!.single().path)
        val target = File(dir, "target")
        runTools("function=totalTransactionLogRedo", database.path, target.path)
        assertEquals(File(cube, "cube.data").readText(), File(target, "sales/cube.data").readText())
        assertFalse(File(target, "restored").exists())
    }

    @Test
    fun `desensitization turns every value to null only when confirmed`() {
        val cells = File(cube, "cube.data").readText()
        // Answering N must leave the cells untouched; Y keeps each cell's coordinates and sets its
        // value to null.
        runTools("function=databaseDesensitization", cube.path, input = "N\n")
        assertEquals(cells, File(cube, "cube.data").readText())
        runTools("function=databaseDesensitization", cube.path, input = "Y\n")
        assertEquals(listOf("2024,Beijing,null", "2025,Shanghai,null"), File(cube, "cube.data").readLines())
    }

    @Test
    fun `downgrading one cube leaves cube meta in place of the MMF files`() {
        // Only four files are expected afterwards: the command log, the cells, the version and
        // cube.meta, which carries the members.
        runTools("function=singleDatabaseDowngradeMetadata", cube.path)
        assertEquals(listOf("commands_0_3.log", "cube.data", "cube.meta", "cube.version"), cube.list()!!.sorted())
        assertTrue(File(cube, "cube.meta").readText().contains("Shanghai"))
    }

    @Test
    fun `downgrading all cubes asks first`() {
        // A second cube checks that, after the Y answer, the downgrade reaches every cube in the
        // folder and removes cube.metaB2.
        buildCube(database, "other")
        runTools("function=allDatabaseDowngradeMetadata", database.path, input = "Y\n")
        assertTrue(File(cube, "cube.meta").exists() && File(database, "other/cube.meta").exists())
        assertFalse(File(database, "other/cube.metaB2").exists())
    }

    @Test
    fun `bitmap check names a member that the cells use and the metadata lacks`() {
        // The cells still use 2025 while the newest metadata declares 2026 instead, so each side
        // of the mismatch is reported.
        addMetadataVersion()
        val out = runTools("function=checkBitMap", database.path).out
        assertTrue(out.contains("sales Year: used but not declared: [2025]"))
        assertTrue(out.contains("sales Year: declared but unused: [2026]"))
    }

    @Test
    fun `reducing metadata keeps the current version alone and a backup of the originals`() {
        addMetadataVersion()
        val original = File(cube, "cube.metaB2").readText()
        // Menu item 17 on the cube path should leave only the last nonempty line of cube.metaB2
        // and a 1 in cube.metaH2, with a meta_backup_ folder keeping the original.
        runTools(input = "1\n17\n${cube.path}\n0\n")
        assertEquals(original.lines().filter { it.isNotEmpty() }.last(), File(cube, "cube.metaB2").readText().trim())
        assertEquals("1", File(cube, "cube.metaH2").readText())
        val backup = cube.listFiles()!!.single { it.name.startsWith("meta_backup_") }
        assertEquals(original, File(backup, "cube.metaB2").readText())
    }

    @Test
    fun `reducing metadata with an MMF file missing throws before any file is touched`() {
        // With cube.metaH2 gone, the reduction must throw before writing anything, so the file
        // list stays unchanged and no backup folder is added.
        File(cube, "cube.metaH2").delete()
        val files = cube.list()!!.sorted()
        assertThrows<RuntimeException> { runTools(input = "1\n17\n${cube.path}\n0\n") }
        assertEquals(files, cube.list()!!.sorted())
    }

    @Test
    fun `metadata exported to json and imported keeps or renumbers the objectIds`() {
        val json = File(dir, "meta.json")
        // Item 18 exports the cube's metadata to the JSON file, where the City dimension's
        // objectId 8 shows.
        runTools(input = "1\n18\n${cube.path}\n${json.path}\n0\n")
        assertTrue(json.readText().contains("\"objectId\" : 8"))
        val kept = File(dir, "kept").also { it.mkdirs() }
        val renumbered = File(dir, "renumbered").also { it.mkdirs() }
        // Item 19 takes a folder, the JSON file and one more answer: 0 keeps the objectIds 5 and
        // 8, while an empty answer numbers them from 1.
        runTools(input = "1\n19\n${kept.path}\n${json.path}\n0\n19\n${renumbered.path}\n${json.path}\n\n0\n")
        val keptMetadata = File(kept, "cube.metaB2").readText()
        assertTrue(keptMetadata.contains("\"objectId\":5") && keptMetadata.contains("\"objectId\":8"))
        val renumberedMetadata = File(renumbered, "cube.metaB2").readText()
        assertTrue(renumberedMetadata.contains("\"objectId\":1") && renumberedMetadata.contains("\"objectId\":2"))
    }
}
