// Stand-in for the OLAP server library (kd.bos.olapServer2), which no registry serves. It keeps each
// cube as plain files (see CubeFolder); the calculation language is not rebuilt, so a computing
// command is only recorded.
package kd.bos.olapServer2.server

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.Dimension
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.replication.ReplicationContext

/** `path` is the database folder that holds the cube folders. */
class OlapServer(private val path: String, private val context: ReplicationContext) : Closeable {
    /** The commands applied to each cube, in the transaction-log text format, and its version before them. */
    private class CommandLog(val fromVersion: Long, val text: StringBuilder = StringBuilder())

    private val commandLogs = LinkedHashMap<String, CommandLog>()

    private fun cube(session: OlapSession) = CubeFolder(File(path, session.cubeName))

    private fun requireMetadata(cube: CubeFolder, session: OlapSession): List<Dimension> =
        cube.readMetadata() ?: throw RuntimeException("cube ${session.cubeName} has no metadata in ${cube.folder}")

    private fun applied(cube: CubeFolder, session: OlapSession, cmd: CommandInfo, cells: String = "") {
        val version = cube.version
        val log = commandLogs.getOrPut(session.cubeName) { CommandLog(version) }
        cube.version = version + 1
        log.text.append(mapper.writeValueAsString(cmd)).append('\n').append(cells)
    }

    fun updateMetadata(cmd: MetadataCommandInfo, session: OlapSession) {
        val cube = cube(session)
        cube.appendMetadata(cmd.dimensions)
        applied(cube, session, cmd)
    }

    /** Upserts each cell line that the reader gives; a cell that does not fit the metadata fails the whole command. */
    fun write(cmd: SaveCommandInfo, reader: BufferedReader, session: OlapSession) {
        val cube = cube(session)
        val dimensionCount = requireMetadata(cube, session).size
        val cells = cube.readCells()
        val written = StringBuilder()
        for (line in reader.lineSequence().filter { it.isNotEmpty() }) {
            if (line.split(',').size != dimensionCount + 1) {
                throw RuntimeException("cell '$line' of cube ${session.cubeName} does not hold $dimensionCount members and a value")
            }
            cells[CubeFolder.cellKey(line)] = line
            written.append(line).append('\n')
        }
        cube.writeCells(cells.values)
        applied(cube, session, cmd, written.append('\n').toString())
    }

    fun computing(cmd: ComputingCommandInfo, session: OlapSession) {
        val cube = cube(session)
        requireMetadata(cube, session)
        applied(cube, session, cmd)
    }

    /** Writes the cube's files, all but its command logs, as a zip. */
    fun backup(cmd: BackupCommandInfo, session: OlapSession, out: OutputStream) {
        val cube = cube(session)
        if (!cube.folder.isDirectory) {
            throw RuntimeException("cube folder ${cube.folder} not found")
        }
        val zip = ZipOutputStream(out)
        for (file in cube.cubeFiles()) {
            zip.putNextEntry(ZipEntry(file.name))
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
        zip.finish()
    }

    /** Replaces the cube's files, all but its command logs, with those in the zip. */
    fun recovery(cmd: RecoveryCommandInfo, session: OlapSession, input: InputStream) {
        val zip = ZipInputStream(input)
        val files = generateSequence { zip.nextEntry }.associate { entry ->
            File(entry.name).name to ByteArrayOutputStream().also { zip.copyTo(it) }.toByteArray()
        }
        if (files.isEmpty()) {
            throw RuntimeException("the backup of cube ${session.cubeName} holds no cube files")
        }
        val cube = cube(session)
        cube.folder.mkdirs()
        cube.cubeFiles().forEach { it.delete() }
        files.forEach { (name, bytes) -> File(cube.folder, name).writeBytes(bytes) }
        commandLogs.remove(session.cubeName)
    }

    /** Writes `commands_<from>_<to>.log` for each cube that this server changed. */
    override fun close() {
        for ((cubeName, log) in commandLogs) {
            val cube = CubeFolder(File(path, cubeName))
            File(cube.folder, "commands_${log.fromVersion}_${cube.version}.log").writeText(log.text.toString())
        }
        commandLogs.clear()
    }
}
