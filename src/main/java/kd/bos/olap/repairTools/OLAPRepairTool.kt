package kd.bos.olap.repairTools

import java.io.File
import java.time.LocalDate
import java.util.zip.GZIPInputStream
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo

/**
 * 旧版本工具：在 rootPath 下的 backup、serverLog、transactionLog 目录中取文件，
 * 解压到 repair 目录，并还原、执行到 repair/repairOlap 数据库目录。
 */
class OLAPRepairTool(private val rootPath: String, private val cubeName: String) {
    private val repairFolder = Paths.toFile(rootPath, "repair")
    private val repairOlapPath = Paths.get(rootPath, "repair", "repairOlap").toString()

    /**
     * A rolled log, such as `transaction_2020-03-10.1.log`: its kind, its day and its number.
     */
    private val rolledLogName = Regex("(olap_server|transaction)_(\\d{4}-\\d{2}-\\d{2})\\.(\\d+)\\.log")

    /** Part 1 (the kind), 2 (the day) or 3 (the number) of a rolled log's name; null for any other name. */
    private fun rolledLogPart(name: String, part: Int) = rolledLogName.matchEntire(name)?.groupValues?.get(part)

    /**
     * The transaction logs of `repair/` in log order: by day, then by number, `transaction.log` last.
     */
    private fun transactionLogs(): List<File> {
        val files = repairFolder.listFiles() ?: return emptyList()
        return files.filter { it.name == "transaction.log" || rolledLogPart(it.name, 1) == "transaction" }
            .sortedWith(compareBy({ it.name == "transaction.log" }, { rolledLogPart(it.name, 2) }, { rolledLogPart(it.name, 3)?.toInt() }))
    }

    /**
     * Only these three kinds of command are kept in the transaction log; anything else gives null.
     */
    private fun readTransactionCommand(json: String): CommandInfo? {
        val command = try {
            JsonHelper.mapper.readValue(json, CommandInfo::class.java)
        } catch (ex: Exception) {
            return null
        }
        return command.takeIf { it is MetadataCommandInfo || it is ComputingCommandInfo || it is SaveCommandInfo }
    }

    /**
     * 还原最新的完整备份文件到 repair/repairOlap 目录
     * */
    fun recoveryLatestAndComplete() {
        val backupFolder = Paths.toFile(rootPath, "backup", cubeName)
        // The 14 digits of the name are its time, so the greatest name is the newest backup.
        val backupName = Regex(Regex.escape(cubeName) + "-\\d{14}\\.backup")
        val latest = backupFolder.listFiles()?.filter { backupName.matches(it.name) }?.maxByOrNull { it.name }
        if (latest == null) {
            println("目录 $backupFolder 下没有 $cubeName-yyyyMMddHHmmss.backup 格式的备份文件")
            return
        }
        println("正在使用备份文件 ${latest.name} 还原数据库 $cubeName 到 $repairOlapPath ...")
        CubeRebuild(repairOlapPath, cubeName).use { it.recovery(latest) }
        println("数据库 $cubeName 已还原完成!")
    }

    /**
     * 解压缩 date 当天及之后的日志到 repair 目录，olap_server.log 和 transaction.log 直接复制
     * */
    fun copyLogToRepairDatabase(date: String) {
        val startDate = LocalDate.parse(date)
        repairFolder.mkdirs()
        for ((folderName, currentLog) in listOf("serverLog" to "olap_server.log", "transactionLog" to "transaction.log")) {
            val logFiles = Paths.toFile(rootPath, folderName).listFiles()
            if (logFiles == null) {
                println("目录 ${Paths.get(rootPath, folderName)} 不存在")
                continue
            }
            for (logFile in logFiles.sortedBy { it.name }) {
                val target = File(repairFolder, logFile.name.removeSuffix(".gz"))
                val day = rolledLogPart(target.name, 2)
                if (logFile.name == currentLog) {
                    logFile.copyTo(target, true)
                    println("已复制 ${logFile.name} 到 $target")
                } else if (logFile.name.endsWith(".gz") && day != null && !LocalDate.parse(day).isBefore(startDate)) {
                    GZIPInputStream(logFile.inputStream()).use { input -> target.outputStream().use { input.copyTo(it) } }
                    println("已解压 ${logFile.name} 到 $target")
                }
            }
        }
    }

    /**
     * 检查 repair 目录下的 transactionLog 日志是否完整
     * */
    fun judgeTransaction(printAll: Boolean) {
        var complete = true
        for (logFile in transactionLogs()) {
            var inSave = false
            logFile.useLines { lines ->
                for ((index, line) in lines.withIndex()) {
                    // A save's cell lines run to the next blank line.
                    if (inSave) {
                        inSave = line.isNotEmpty()
                        continue
                    }
                    val command = readTransactionCommand(line)
                    if (command == null) {
                        println("错误行: ${logFile.name} - ${index + 1} - $line")
                        complete = false
                        if (!printAll) return
                    }
                    inSave = command is SaveCommandInfo
                }
            }
        }
        if (complete) {
            println("${repairFolder} 目录下的 transactionLog 日志完整")
        }
    }

    /**
     * 在 serverLog 当天的 transactionLog 中查找该行命令所在的文件和行号
     * */
    fun searchFromTransaction(serverLogName: String, lineNumber: Int) {
        val line = Paths.toFile(repairFolder.path, serverLogName).useLines { it.elementAtOrNull(lineNumber - 1) }
        if (line == null || !line.contains('{')) {
            println("文件 $serverLogName 第 $lineNumber 行没有命令!")
            return
        }
        val json = line.substring(line.indexOf('{')).trim()
        if (readTransactionCommand(json) == null) {
            println("只支持 Computing、Metadata、Save 类型的命令，因为 transactionLog 只有这三种命令")
            return
        }
        // olap_server.log is searched for in transaction.log, a rolled log in the logs of its day.
        val day = rolledLogPart(serverLogName, 2)
        val logFiles = transactionLogs().filter {
            if (day == null) it.name == "transaction.log" else rolledLogPart(it.name, 2) == day
        }
        var found = false
        for (logFile in logFiles) {
            logFile.useLines { lines ->
                lines.forEachIndexed { index, transactionLine ->
                    if (transactionLine.contains(json)) {
                        println("找到命令: ${logFile.name} 第 ${index + 1} 行")
                        found = true
                    }
                }
            }
        }
        if (!found) {
            println("未在 ${logFiles.map { it.name }} 中找到该命令")
        }
    }

    /**
     * 按日志顺序执行 startFile 的 startLine 行到 endFile 的 endLine 行之间的命令
     * */
    fun executeTransaction(startFile: String, startLine: Int, endFile: String, endLine: Int, printCount: Int) {
        val logFiles = transactionLogs()
        val startIndex = logFiles.indexOfFirst { it.name == startFile }
        val endIndex = logFiles.indexOfFirst { it.name == endFile }
        for ((name, index) in listOf(startFile to startIndex, endFile to endIndex)) {
            if (index == -1) {
                println("目录 $repairFolder 下没有 transactionLog 文件 $name，未执行任何命令")
                return
            }
        }
        CubeRebuild(repairOlapPath, cubeName).use { cubeRebuild ->
            for (index in startIndex..endIndex) {
                val fromLine = if (index == startIndex) startLine else -1
                val toLine = if (index == endIndex) endLine else -1
                cubeRebuild.rebuildCubeByLog(logFiles[index], fromLine, toLine, printCount)
            }
        }
        println("数据库 $cubeName 已执行完成，数据库目录：$repairOlapPath")
    }
}
