/*
 * Tests start-up and the backup round trip: both menus opening and closing, a run refused beside a
 * database folder, a backup restored under another folder, and a backup of a missing cube.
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

class StartAndBackupTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `both menus open and 0 leaves them`() {
        // 1 opens the newer menu, which lists items up to 19; 0 opens the older one, which asks
        // for and then prints the database name.
        val newTools = runTools(input = "1\n0\n").out
        assertTrue(newTools.contains("19 解析json文件并生成元数据文件"))
        val oldTools = runTools(input = "0\nsales\n0\n").out
        assertTrue(oldTools.contains("5 执行命令（旧版本使用）"))
        assertTrue(oldTools.contains("数据库名称: sales"))
    }

    @Test
    fun `allowRunWithDatabase=false refuses to run beside a database folder`() {
        // The check looks for a database folder in the working folder, so one is made there and
        // removed in finally so that other tests still run.
        val database = File(System.getProperty("user.dir"), "database")
        database.mkdirs()
        try {
            val control = File(dir, "lsn.control")
            val out = runTools("allowRunWithDatabase=false", "function=updateLSNControl", control.path, "1", "2").out
            assertTrue(out.contains("请不要在数据库所在目录运行"))
            // The refusal means the function never runs, so the control file is not created.
            assertFalse(control.exists())
        } finally {
            database.delete()
        }
    }

    @Test
    fun `a backup restored under another database folder has the same cells`() {
        val database = File(dir, "database")
        buildCube(database, "sales")
        val backups = File(dir, "backups")
        runTools("function=backup", "sales", database.path, backups.path)
        val backupFile = backups.listFiles()!!.single()
        // The backup file is named after the cube followed by 14 digits of time.
        assertTrue(Regex("sales-\\d{14}\\.backup").matches(backupFile.name))

        val restored = File(dir, "restored")
        runTools("function=recovery", "sales", restored.path, backupFile.path)
        assertEquals(File(database, "sales/cube.data").readText(), File(restored, "sales/cube.data").readText())
        // The restored version is 3, one per command of the sales log.
        assertEquals("3", File(restored, "sales/cube.version").readText())

        val missing = File(dir, "typo.backup")
        // A missing backup path fails, and the failed recovery must not create a file at that
        // path.
        assertThrows<InvocationTargetException> { runTools("function=recovery", "sales", restored.path, missing.path) }
        assertFalse(missing.exists())
    }

    @Test
    fun `backup of a missing cube names it`() {
        val ex = assertThrows<InvocationTargetException> {
            runTools("function=backup", "nothing", File(dir, "database").path, File(dir, "backups").path)
        }
        // The cause's message carries the missing cube's name.
        assertTrue(ex.cause!!.message!!.contains("nothing"))
    }
}
