/*
 * Rebuilds one cube through an OlapServer opened on the given path with an empty replication
 * context. It can restore the cube from a backup file, write the cube to a backup file, or replay
 * a log of JSON commands line by line. All work goes through one session named after the cube, and
 * close() closes the server. During replay, metadata and computing lines run directly, while a
 * save line takes the following lines, up to a blank line or end of file, as its data.
 */
package kd.bos.olap.repairTools

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.StringReader

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession

class CubeRebuild(olapPath: String, private val cubeName: String) : Closeable {
    private val emptyContext = ReplicationContext(0, "")
    private val olapServer: OlapServer = OlapServer(olapPath, context = emptyContext)
    private val session = OlapSession(cubeName)

    /**
     * 通过物化文件恢复分析模型
     * */
    fun recovery(backupFile: File) {
        // The command is written as JSON text and parsed with the shared mapper, and use closes
        // the stream once recovery returns or throws.
        val txtRecovery = """{"type":"recovery.v1","cubeName":"${cubeName}","source":{"type":"direct.v1"}}"""
        val cmdRecovery = JsonHelper.mapper.readValue(txtRecovery, RecoveryCommandInfo::class.java)
        Paths.createInputStream(backupFile).use {
            olapServer.recovery(cmdRecovery, this.session, it)
        }
    }

    /**
     * 备份分析模型
     * */
    fun backup(backupFile: File) {
        val txtBackup = """{"type":"backup.v1","target":{"type":"direct.v1"}}"""
        val cmdBackup = JsonHelper.mapper.readValue(txtBackup, BackupCommandInfo::class.java)
        Paths.createOutputStream(backupFile).use {
            olapServer.backup(cmdBackup, this.session, it)
        }
    }

    /**
     * 执行计算语句
     * */
    private fun compute(cmd: ComputingCommandInfo) {
        olapServer.computing(cmd, session)
    }

    /**
     * 执行写入语句
     * */
    private fun saveData(cmd: SaveCommandInfo, values: String) {
        StringReader(values).use {
            olapServer.write(cmd, BufferedReader(it), session)
        }
    }

    /**
     * 更新元数据
     * */
    private fun updateMetaData(cmd: MetadataCommandInfo) {
        olapServer.updateMetadata(
            cmd, session
        )
    }

    /**
     * 通过日志重建分析模型
     * */
    fun rebuildCubeByLog(logFile: File, fromLine: Int = -1, toLine: Int = -1, printCount: Int) {
        val fileName = logFile.name
        println("文件 $fileName 开始执行")
        Paths.createInputStream(logFile).bufferedReader(Charsets.UTF_8).use { reader ->

            // 跳转到开始位置
            if (fromLine > 0) {
                // Skips fromLine - 1 lines so that the next read returns line fromLine; for
                // example, a fromLine of 5 skips 4 lines. If the file ends first, a message is
                // printed and the whole method returns.
                repeat(fromLine - 1) {
                    val line = reader.readLine()
                    if (line == null) {
                        println("文件 $fileName 没有第 $fromLine 行!")
                        return
                    }
                }
            }
            var line = reader.readLine()
            // When fromLine is -1, counting starts at 1; any other value is taken as the number of
            // the line just read.
            var lineNum = if (fromLine == -1) 1 else fromLine
            while (line != null) {
                // printCount is used as a divisor, so it must be nonzero. Progress is printed
                // whenever the line number is a multiple of it.
                if (lineNum % printCount == 0) {
                    println("文件 $fileName 已执行到 $lineNum 行")
                }
                try {
                    val command = JsonHelper.mapper.readValue(line, CommandInfo::class.java)
                    when (command) {
                        is MetadataCommandInfo -> updateMetaData(command)
                        is ComputingCommandInfo -> compute(command)
                        is SaveCommandInfo -> {
                            val values = buildString {
                                while (true) {
                                    // Data lines are counted as they are read, including the blank
                                    // terminator.
                                    val writerData = reader.readLine()
                                    lineNum++
                                    if (writerData.isNullOrEmpty()) {
                                        break
                                    }
                                    if (lineNum % printCount == 0) {
                                        println("文件 $fileName 已执行到 $lineNum 行")
                                    }
                                    append(writerData).append(System.lineSeparator())
                                }
                            }
                            saveData(command, values)
                        }

                        else -> throw RuntimeException("无法识别的语句 : $line")
                    }
                } catch (ex: Exception) {
                    // A failing command is reported and skipped, and replay continues with the
                    // next line. For a save command, its data lines have already been consumed by
                    // this point.
                    println("执行错误的命令: $fileName - $lineNum - $line")
                    println(ex.message)
                }
                // The toLine check comes after the increment, so the line numbered toLine still
                // runs before the loop stops.
                lineNum++
                if (toLine != -1 && lineNum > toLine) {
                    break
                }
                line = reader.readLine()
            }
            // At end of file, lineNum has already been advanced past the last line read, so it is
            // stepped back before the summary is printed.
            if (line == null) {
                lineNum--
            }
            println("文件 $fileName 已完成执行 ${fromLine.takeIf { it != -1 } ?: 1} - ${toLine.takeIf { it != -1 } ?: lineNum} 行")
        }
    }

    override fun close() {
        olapServer.close()
    }
}
