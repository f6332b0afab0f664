// Stand-in for the OLAP server library (kd.bos.olapServer2), which no registry serves: the cube
// tools, working on the files that the stand-in's OlapServer keeps.
package kd.bos.olapServer2.tools

import com.fasterxml.jackson.module.kotlin.readValue
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.StringReader
import java.util.Queue
import java.util.TreeMap
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.Dimension
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.server.CubeFolder
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.server.commandLogName
import kd.bos.olapServer2.server.mapper

class CubeTool {
    /** One command of a transaction log: its JSON line, what it reads as, and a save's cell lines. */
    private class LoggedCommand(val text: String, val command: Result<CommandInfo>, val cells: String)

    /** The commands of every `commands_<from>_<to>.log` in the folder, by version. */
    private fun readCommandLogs(logFolder: File): TreeMap<Long, LoggedCommand> {
        val commands = TreeMap<Long, LoggedCommand>()
        val files = logFolder.listFiles() ?: throw RuntimeException("$logFolder is not a folder")
        for (file in files) {
            val fromVersion = commandLogName.matchEntire(file.name)?.groupValues?.get(1)?.toLong() ?: continue
            readCommandLog(file).forEachIndexed { i, command -> commands[fromVersion + i + 1] = command }
        }
        return commands
    }

    private fun readCommandLog(file: File): List<LoggedCommand> = file.bufferedReader().use { reader ->
        val commands = ArrayList<LoggedCommand>()
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isEmpty()) continue
            val command = runCatching { mapper.readValue(line, CommandInfo::class.java) }
            val cells = StringBuilder()
            if (command.getOrNull() is SaveCommandInfo) {
                while (true) {
                    val cell = reader.readLine()
                    if (cell.isNullOrEmpty()) break
                    cells.append(cell).append('\n')
                }
            }
            commands.add(LoggedCommand(line, command, cells.toString()))
        }
        commands
    }

    private fun apply(server: OlapServer, session: OlapSession, logged: LoggedCommand) {
        when (val command = logged.command.getOrThrow()) {
            is MetadataCommandInfo -> server.updateMetadata(command, session)
            is ComputingCommandInfo -> server.computing(command, session)
            is SaveCommandInfo -> server.write(command, BufferedReader(StringReader(logged.cells)), session)
            else -> throw RuntimeException("not a transaction-log command: ${logged.text}")
        }
    }

    /**
     * Recovers the backup when one is named, then replays the logged commands above the cube's version.
     * Progress goes to the array on OlapContext: [0] first version, [1] last, [2] the one just applied,
     * [3] a queue that gets a line for each failed command.
     */
    @Suppress("UNCHECKED_CAST")
    fun transactionLogRedo(targetPath: String, cubeName: String, backupFilePath: String, transactionLogPath: String, stopWhenError: Boolean) {
        val progress = OlapContext.current as? Array<Any>
        val session = OlapSession(cubeName)
        OlapServer(targetPath, context = ReplicationContext(0, "")).use { server ->
            if (backupFilePath.isNotEmpty()) {
                FileInputStream(backupFilePath).use { server.recovery(RecoveryCommandInfo(), session, it) }
            }
            val cubeVersion = CubeFolder(File(targetPath, cubeName)).version
            val commands = readCommandLogs(File(transactionLogPath)).tailMap(cubeVersion, false)
            if (commands.isEmpty()) return
            progress?.set(0, commands.firstKey())
            progress?.set(1, commands.lastKey())
            for ((version, logged) in commands) {
                try {
                    apply(server, session, logged)
                } catch (ex: Exception) {
                    if (stopWhenError) throw RuntimeException("command $version failed: ${logged.text}", ex)
                    (progress?.get(3) as Queue<Any>?)?.add("$version\t${logged.text}\t${ex.message}")
                }
                progress?.set(2, version)
            }
        }
    }

    /** Redoes every cube of sourcePath that kept its whole log, so not those restored from a backup. */
    fun totalTransactionLogRedo(sourcePath: String, targetPath: String) {
        val cubeFolders = File(sourcePath).listFiles() ?: throw RuntimeException("$sourcePath is not a folder")
        for (cubeFolder in cubeFolders.filter { it.isDirectory }.sortedBy { it.name }) {
            if (cubeFolder.list()!!.none { it.startsWith("commands_0_") }) continue
            transactionLogRedo(targetPath, cubeFolder.name, "", cubeFolder.path, true)
            println("rebuilt cube ${cubeFolder.name}")
        }
    }

    fun databaseDesensitization(cubePath: String) {
        val cube = CubeFolder(File(cubePath))
        if (!cube.dataFile.exists()) throw RuntimeException("${cube.dataFile} not found")
        cube.writeCells(cube.readCells().keys.map { "$it,null" })
    }

    private fun readMetadata(cubePath: String) =
        CubeFolder(File(cubePath)).readMetadata() ?: throw RuntimeException("no metadata in $cubePath")

    private fun writeMmfMetadata(cubePath: String, dimensions: List<Dimension>) {
        val cube = CubeFolder(File(cubePath))
        cube.deleteMmfMetadata()
        cube.appendMetadata(dimensions)
    }

    /** Writes the current MMF metadata to `cube.meta` and deletes the MMF files. */
    fun downgradeMetadata(cubePath: String) {
        val cube = CubeFolder(File(cubePath))
        if (!cube.hasMmfMetadata) throw RuntimeException("no MMF metadata in $cubePath")
        cube.writeJsonMetadata(readMetadata(cubePath))
        cube.deleteMmfMetadata()
    }

    /** Writes into toPath MMF files that hold the current version of fromPath's alone. */
    fun reduceMetadataFile(fromPath: String, toPath: String) {
        writeMmfMetadata(toPath, readMetadata(fromPath))
    }

    fun exportMetadataToJson(metadataPath: String, jsonFilePath: String) {
        mapper.writerWithDefaultPrettyPrinter().writeValue(File(jsonFilePath), readMetadata(metadataPath))
    }

    /** With reorganize, the dimensions get objectIds 1, 2, 3, ... in their order. */
    fun importMetadataFromJson(targetPath: String, jsonFilePath: String, reorganize: Boolean) {
        val dimensions = mapper.readValue<List<Dimension>>(File(jsonFilePath))
        writeMmfMetadata(targetPath, if (reorganize) dimensions.mapIndexed { i, d -> d.copy(objectId = i + 1) } else dimensions)
    }
}
