// Stand-in for the OLAP server library (kd.bos.olapServer2), which no registry serves: control
// files, redo logs, and full backups as copies of the database folder.
package kd.bos.olapServer2.tools

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class ReplicationTool {
    private fun readLongs(path: String, count: Int): List<Long>? {
        val file = File(path)
        if (!file.exists()) return null
        return DataInputStream(file.inputStream().buffered()).use { input -> List(count) { input.readLong() } }
    }

    private fun writeLongs(path: String, vararg values: Long) {
        DataOutputStream(File(path).outputStream().buffered()).use { out -> values.forEach { out.writeLong(it) } }
    }

    /** lsn.control: recoveryStartLSN, recoveryEndLSN; null when the file is missing. */
    fun readLSNControl(path: String): Pair<Long, Long>? = readLongs(path, 2)?.let { Pair(it[0], it[1]) }

    fun updateLSNControl(path: String, recoveryStartLSN: Long, recoveryEndLSN: Long) =
        writeLongs(path, recoveryStartLSN, recoveryEndLSN)

    /** olap.control: recoveryStartLSN, recoveryEndLSN, checkPointLSN; null when the file is missing. */
    fun readOlapControl(path: String): Triple<Long, Long, Long>? = readLongs(path, 3)?.let { Triple(it[0], it[1], it[2]) }

    fun updateOlapControl(path: String, recoveryStartLSN: Long, recoveryEndLSN: Long, checkPointLSN: Long) =
        writeLongs(path, recoveryStartLSN, recoveryEndLSN, checkPointLSN)

    /** Each `*.redo` file is a run of records, an LSN then the command's text; those in range are written as text, in LSN order. */
    fun parseRedo(startLSN: Long, endLSN: Long, redoPath: String, parseFilePath: String) {
        val redoFiles = File(redoPath).listFiles { file -> file.name.endsWith(".redo") }
            ?: throw RuntimeException("$redoPath is not a folder")
        val records = ArrayList<Pair<Long, String>>()
        for (file in redoFiles) {
            DataInputStream(file.inputStream().buffered()).use { input ->
                while (true) {
                    val lsn = try { input.readLong() } catch (ex: EOFException) { break }
                    val text = input.readUTF()
                    if (lsn in startLSN..endLSN) records.add(Pair(lsn, text))
                }
            }
        }
        File(parseFilePath).bufferedWriter().use { out ->
            for ((lsn, text) in records.sortedBy { it.first }) {
                out.write("$lsn\t$text")
                out.newLine()
            }
        }
    }

    /** Copies the database folder into `<backupPath>/<yyyyMMddHHmmss>_total`. */
    fun totalBackup(databasePath: String, backupPath: String) {
        File(databasePath).copyRecursively(File(backupPath, SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + "_total"))
    }

    fun totalRecovery(backupPath: String, databasePath: String) {
        File(backupPath).copyRecursively(File(databasePath), overwrite = true)
    }
}
