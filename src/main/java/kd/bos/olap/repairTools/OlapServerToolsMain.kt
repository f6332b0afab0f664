/*
 * Runs a command-line maintenance tool for the multidimensional database, working either from a
 * `function` argument or from a text menu on standard input. `main` either calls one tool method
 * by name through reflection, passing the parsed arguments, or opens `interactiveModel`. The
 * interactive menu offers two sets of tools: the old set works through an `OLAPRepairTool` built
 * once for one cube name, and the new set hands paths and numbers to `CubeTool`,
 * `ReplicationTool`, `CubeRebuild`, `BitMapCheckTool` and the indicator helpers. Every new-set
 * tool reads its inputs from the parser when one is given, and otherwise prompts for them.
 * `cubeName` is the only state kept between tools, and it lives for the whole run.
 */
package kd.bos.olap.repairTools

import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Timer
import java.util.concurrent.ConcurrentLinkedQueue

import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.BitMapCheckTool
import kd.bos.olapServer2.tools.CubeTool
import kd.bos.olapServer2.tools.ReplicationTool

import org.apache.commons.io.FileUtils

import kotlin.system.exitProcess

/**
 * A singleton, so `main` can find every tool among its own declared methods and `cubeName` is
 * shared by all menu choices in one process.
 */
object OlapServerToolsMain {

    /**
     * The JVM working directory at start-up. The database guard, the old-version tool paths and
     * the banners all resolve against it, so the folder the tool is launched from decides which
     * files it reads and writes.
     */
    private val rootPath = System.getProperty("user.dir")
    /**
     * Used only in `getIndicators`, where default subfolder paths are built by joining strings.
     */
    private val fileSeparator = File.separator

    private const val splitLine = "=========="

    /**
     * Filled on the first call to `getCubeName` and then reused, so the new-version tools that
     * need a cube name ask for it only once per run.
     */
    private var cubeName: String? = null

    @JvmStatic
    fun main(args: Array<String>) {
        val commandLineParser = CommandLineParser(args)
        // Only whether this `database` entry exists under the working directory is checked below.
        val databaseFile = Paths.toFile(rootPath, "database")
        // 参数 allowRunWithDatabase 为 false 时，不允许在 database 目录所在位置启动工具
        val allowRunWithDatabase = commandLineParser.getArg("allowRunWithDatabase")
        // The guard blocks only when the argument is given, equals "false" in any letter case, and
        // the folder exists. With no argument the tool runs even next to a live database.
        if (allowRunWithDatabase != null && allowRunWithDatabase.equals("false", true) && databaseFile.exists()) {
            val message = "请不要在数据库所在目录运行，请将 bin 目录和相应版本文件夹复制到其他目录运行！"
            println(message)
            return
        }
        val functionName = commandLineParser.getArg("function")
        // The name must match a method declared on this object that takes exactly one
        // `CommandLineParser`. Kotlin compiles each tool declared as `(commandLineParser:
        // CommandLineParser? = null)` to such a method, so `backup` or `parseRedo` can be named
        // here. Tools with no parameter, such as `getIndicators`, are not found, and
        // `getDeclaredMethod` throws `NoSuchMethodException`. An exception thrown inside a tool
        // reaches the caller wrapped in `InvocationTargetException`.
        if (functionName != null && functionName.isNotEmpty()) {
            // 按名称反射调用对应的功能方法，参数由 commandLineParser 提供
            this::class.java.getDeclaredMethod(functionName, CommandLineParser::class.java).invoke(this, commandLineParser)
        } else {
            // Without a `function` argument every input comes from standard input.
            interactiveModel()
        }
    }

    /**
     * Shows the version prompt, then loops over one of two menus until "0" or the end of input.
     * Each new-version entry calls its tool with no parser, so that tool prompts for its own
     * inputs. An exception thrown by a tool is not caught here, so it ends the whole program
     * rather than returning to the menu.
     */
    private fun interactiveModel() {
        var operationLine = """
            |###########################################################
            |欢迎使用星河多维数据库工具
            |工作目录为 $rootPath
            |###########################################################
            |
            |***请确认您需要旧版本的工具或者新版本工具 [0：旧版本  1：新版本]（0/1）***
            |""".trimMargin()
        // Any answer other than "0" or "1" ends the program.
        print(operationLine)
        var input = readLine()
        // The old-version branch needs a cube name up front. An empty line or the end of input
        // ends the program without showing the menu.
        if (input == "0") {
            operationLine = "***请输入您需要操作的数据库名称***\n"
            print(operationLine)
            input = readLine()
            if (input == null || input.isEmpty()) {
                return
            }
            //需要操作的数据库名称
            val cubeName = input
            // Built once and reused by every old-version choice. The local `cubeName` above
            // shadows the field, so this branch never fills the shared cache.
            val tool = OLAPRepairTool(rootPath, cubeName)
            do {
                operationLine = """
                    |
                    |-----------------------------------------------------------
                    |星河多维数据库工具
                    |1 还原最新备份文件到特定目录
                    |2 批量解压缩功能（旧版本使用）
                    |3 检查 transactionLog 日志是否完整（旧版本使用）
                    |4 transactionLog 搜索（旧版本使用）
                    |5 执行命令（旧版本使用）
                    |0 退出
                    |
                    |数据库名称: $cubeName    工作目录: $rootPath
                    |-----------------------------------------------------------
                    |***请选择您需要的工具编号***
                    |""".trimMargin()
                print(operationLine)
                // An unknown choice falls into `else` and the menu is shown again. Only "0" or the
                // end of input leaves the loop.
                input = readLine()
                when (input) {
                    "1" -> {
                        //还原最新备份文件到特定目录
                        recoveryV1(tool, rootPath, cubeName)
                    }
                    "2" -> {
                        //批量解压缩功能（旧版本使用）
                        unzipAndCopy(tool, rootPath)
                    }
                    "3" -> {
                        //检查 transactionLog 日志是否完整
                        judgeTransaction(tool, rootPath)
                    }
                    "4" -> {
                        //transactionLog 搜索
                        search(tool)
                    }
                    "5" -> {
                        //执行命令
                        execute(tool, rootPath)
                    }
                    "0", null -> {
                        break
                    }
                    else -> {
                        //输入有误，重新选择
                    }
                }
            } while (true)
        } else if (input == "1") {
            // The new-version menu has no fixed cube. Tools that need one get it through
            // `getCubeName`, and the others ask only for paths.
            do {
                operationLine = """
                    |
                    |-----------------------------------------------------------
                    |星河多维数据库工具
                    |1 数据库备份
                    |2 数据库还原
                    |3 事务日志redo
                    |4 全量备份，仅对数据库进行全量备份，未涉及控制文件和redo.record
                    |5 全量恢复
                    |6 指定数据库元数据降级（由 MMF 版本降级为 json 版本）
                    |7 所有数据库元数据降级（由 MMF 版本降级为 json 版本）
                    |8 解析 lsn.control 文件
                    |9 更改 lsn.control 文件
                    |10 解析 olap.control 文件
                    |11 更改 olap.control 文件
                    |12 解析 redo 日志
                    |13 数据库脱敏
                    |14 全数据库redo
                    |15 主数据虚拟位图与实际位图对比
                    |16 获取指定多维数据库实例上的相关指标（cube个数、database大小、redo数量、备份文件大小、命令数量）
                    |17 缩减元数据文件大小
                    |18 将元数据导出为json文件
                    |19 解析json文件并生成元数据文件
                    |0 退出
                    |
                    |工作目录: $rootPath
                    |-----------------------------------------------------------
                    |***请选择您需要的工具编号***
                    |""".trimMargin()
                print(operationLine)
                input = readLine()
                when (input) {
                    "1" -> {
                        backup()
                    }
                    "2" -> {
                        recovery()
                    }
                    "3" -> {
                        transactionLogRedo()
                    }
                    "4" -> {
                        totalBackup()
                    }
                    "5" -> {
                        totalRecovery()
                    }
                    "6" -> {
                        singleDatabaseDowngradeMetadata()
                    }
                    "7" -> {
                        allDatabaseDowngradeMetadata()
                    }
                    "8" -> {
                        readLSNControl()
                    }
                    "9" -> {
                        updateLSNControl()
                    }
                    "10" -> {
                        readOlapControl()
                    }
                    "11" -> {
                        updateOlapControl()
                    }
                    "12" -> {
                        parseRedo()
                    }
                    "13" -> {
                        databaseDesensitization()
                    }
                    "14" -> {
                        totalTransactionLogRedo()
                    }
                    "15" -> {
                        checkBitMap()
                    }
                    "16" -> {
                        getIndicators()
                    }
                    "17" -> {
                        reduceMetadataFile()
                    }
                    "18" -> {
                        exportMetadataToJson()
                    }
                    "19" -> {
                        importMetadataFromJson()
                    }
                    "0", null -> {
                        //退出
                        break
                    }
                    else -> {
                        //输入有误，重新选择
                    }
                }
            } while (true)
        }
    }

    /**
     * Unless `allowNull` is set, this keeps asking until a non-empty line is read, and throws at
     * the end of input. With `allowNull`, an empty line or end of input comes back as "" and never
     * as null.
     */
    private fun getParameter(message: String, allowNull: Boolean = false): String {
        var input: String?
        val line = """
            |***$message***
            |""".trimMargin()
        print(line)
        input = readLine()
        while (!allowNull && (input == null || input.isEmpty())) {
            if (input == null) throw RuntimeException("输入已结束: $message")
            val errLine = "输入有误！不能为空，请重新输入：\n"
            print(errLine)
            input = readLine()
        }
        return input ?: ""
    }

    /**
     * `getParameter` already re-asks on empty lines, so null here means only that the text is not
     * a valid `Long`. For example "12a" prints the error and returns null, and every caller then
     * abandons its tool with `?: return` instead of asking again.
     */
    private fun getLongParameter(message: String): Long? {
        val input = getParameter(message)
        return try {
            input.toLong()
        } catch (ex: NumberFormatException) {
            val errLine = "输入有误，不能为转为数值类型！\n"
            print(errLine)
            null
        }
    }

    /**
     * Only the first call in a run prompts. Later calls return the stored name, so there is no way
     * to switch cubes without restarting.
     */
    private fun getCubeName(): String {
        if (cubeName == null) {
            cubeName = getParameter("请输入您需要操作的数据库名称")
        }
        return cubeName!!
    }

    /**
     * Only shows the expected backup location and name pattern. The actual search for the latest
     * complete backup happens in `recoveryLatestAndComplete`.
     */
    private fun recoveryV1(tool: OLAPRepairTool, rootPath: String, cubeName: String) {
        val line = """
            |数据库还原工具：
            |还原最新的完整备份文件到 ${Paths.get(rootPath, "repair", "repairOlap")} 目录
            |请确保备份文件已复制到 ${Paths.get(rootPath, "backup", cubeName)} 目录
            |注意备份文件名格式为 $cubeName-yyyyMMddHHmmss.backup
            |Y/N （Y:已做好准备工作，可以开始还原  N:终止流程）：""".trimMargin()
        print(line)
        val sure = readLine()
        // Only "Y" or "y" starts the restore. Any other answer, including the end of input,
        // returns to the menu without doing anything.
        if(null != sure && sure.equals("Y", true)) {
            tool.recoveryLatestAndComplete()
        } else {
            return
        }
    }

    /**
     * The date is passed on exactly as typed. Its format is not checked here, and an empty answer
     * just returns.
     */
    private fun unzipAndCopy(tool: OLAPRepairTool,  rootPath: String) {
        val line = """
            |批量解压缩工具：
            |用于将 $rootPath 目录下的两个子目录 serverLog 和 transactionLog 的日志文件解压缩到 repair 目录下
            |olap_server.log 和 transaction.log 则直接复制
            |请确保相关的 serverLog 复制到 ${Paths.get(rootPath, "serverLog")}
            |相关的 transactionLog 复制到 ${Paths.get(rootPath, "transactionLog")}
            |
            |***输入参数***
            |   1、需要输入开始解压缩的日期，格式为 yyyy-mm-dd
            |""".trimMargin()
        print(line)
        val date = readLine()
        if(null != date && date.isNotEmpty()) {
            tool.copyLogToRepairDatabase(date)
        } else {
            return
        }
    }

    /**
     * "Y" reports every faulty line, "N" stops at the first one. Any other answer prints an error
     * and returns without checking.
     */
    private fun judgeTransaction(tool: OLAPRepairTool,  rootPath: String) {
        val line = """
            |transactionLog 验证工具工具：
            |验证 ${Paths.get(rootPath, "repair")} 目录下所有 transaction 类型日志是否完整
            |Y/N （Y:打印所有错误行  N:仅打印第一条错误行）：""".trimMargin()
        print(line)
        val sure = readLine()
        if(null != sure && (sure.equals("Y", true) || sure.equals("N", true))) {
            if (sure.equals("Y", true)) {
                tool.judgeTransaction(true)
            } else {
                tool.judgeTransaction(false)
            }
        } else {
            println("参数 sure 错误，结束流程")
            return
        }

    }

    /**
     * Expects one line with a file name and a line number separated by a single space.
     */
    private fun search(tool: OLAPRepairTool) {
        val line = """
            |transactionLog 查找工具：
            |指定要查找的命令所在的 serverLog 文件名，行号
            |将在产生这些命令当天的 transactionLog 进行搜索，显示在 transactionLog 的具体行数
            |注意只支持 Computing、Metadata、Save 类型的命令，因为 transactionLog 只有这三种命令
            |
            |***输入参数***
            |   1、serverLog 文件
            |   2、行号
            |   示例：olap_server_2020-03-13.0.log 1
            |""".trimMargin()
        print(line)
        val input = readLine()
        if(null != input && input.isNotEmpty()) {
            val inputPaths = input.split(' ')
            tool.searchFromTransaction(inputPaths[0], inputPaths[1].toInt())
        } else {
            return
        }
    }

    /**
     * The answer is split on single spaces into five tokens: start file, start line, end file, end
     * line and a progress interval. The three numbers are parsed with `toInt`, and -1 for a line
     * number means the first or the last line.
     */
    private fun execute(tool: OLAPRepairTool, rootPath: String) {
        val line = """
            |执行 transactionLog 工具： 
            |执行 ${Paths.get(rootPath, "repair")} 目录下两个 transactionLog 文件具体行号之间的命令
            |数据库目录：${Paths.get(rootPath, "repair", "repairOlap")}
            |
            |***输入参数*** 
            |   1、开始执行文件 
            |   2、开始执行行数（-1表示从第一行开始） 
            |   3、结束执行文件 
            |   4、结束执行行数（-1表示执行到最后一行）
            |   5、每隔具体行数打印已完成行数
            |   示例：transaction_2020-03-10.0.log -1 transaction_2020-03-10.1.log -1 100
            |""".trimMargin()
        print(line)
        val input = readLine()
        if(null != input && input.isNotEmpty()) {
            val inputPaths = input.split(' ')
            tool.executeTransaction(inputPaths[0], inputPaths[1].toInt(), inputPaths[2], inputPaths[3].toInt(), inputPaths[4].toInt())
        } else {
            return
        }
    }

    /**
     * Sets every measure value in the given cube directory to null through `CubeTool`. The path
     * comes from the first function parameter, or else from a prompt.
     */
    private fun databaseDesensitization(commandLineParser: CommandLineParser? = null) {
        val cubePath = if (commandLineParser != null) {
            commandLineParser.getFunctionParameter(0)
        } else {
            val line = """
            |数据库脱敏工具：
            |将指定的数据库所有度量值置为 null
            |""".trimMargin()
            print(line)
            getParameter("请输入您需要操作数据库目录，一般是跟 cube 同名的目录")
        }
        val line1 = "数据库脱敏不可逆，请再次确认是否将 $cubePath 所在的数据库进行脱敏？（Y/N）："
        print(line1)
        // The confirmation is read from standard input in both modes, so even a command-line call
        // waits for "Y" and treats anything else as a refusal.
        val sure = readLine()
        if (null != sure && sure.equals("Y", true)) {
            val cubeTool = CubeTool()
            val line2 = """
            |开始对 $cubePath 所在的数据库进行脱敏...
            |""".trimMargin()
            print(line2)
            cubeTool.databaseDesensitization(cubePath)
            val line3 = """
            |已完成脱敏！
            |""".trimMargin()
            print(line3)
        } else {
            val line2 = """
            |结束流程，未对 $cubePath 所在的数据库进行脱敏！
            |""".trimMargin()
            print(line2)
        }
    }

    /**
     * Parameter order in command-line mode: cube name, parent database directory, backup output
     * directory. Interactively the cube name comes from the shared cache.
     */
    private fun backup(commandLineParser: CommandLineParser? = null) {
        val cubeName: String
        val databasePath: String
        val backupPath: String
        if (commandLineParser != null) {
            cubeName = commandLineParser.getFunctionParameter(0)
            databasePath = commandLineParser.getFunctionParameter(1)
            backupPath = commandLineParser.getFunctionParameter(2)
        } else {
            val line = """
            |数据库备份工具：
            |对指定数据库进行备份。
            |""".trimMargin()
            print(line)
            cubeName = getCubeName()
            databasePath = getParameter("请输入备份数据库所在的父目录，一般是名称为 “database” 的目录")
            backupPath = getParameter("请输入生成的备份文件存放目录")
        }
        // The output directory is created first because the backup file is written directly into
        // it.
        val backupDirectoryFile = Paths.toFile(backupPath)
        if (!backupDirectoryFile.exists()) {
            backupDirectoryFile.mkdirs()
        }
        // `use` closes the `CubeRebuild` even when `backup` throws, so the cube is released before
        // the exception reaches the menu.
        CubeRebuild(databasePath, cubeName).use { cubeRebuild ->
            val backupName = "$cubeName-" + SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + ".backup"
            val line1 = """
            |备份文件名为 $backupName
            |""".trimMargin()
            print(line1)
            val line2 = """
            |正在对数据库 $cubeName 进行备份...
            |""".trimMargin()
            print(line2)
            val backupFile = Paths.toFile(backupPath, backupName)
            cubeRebuild.backup(backupFile)
            val line3 = """
            |数据库 $cubeName 备份完成！
            |""".trimMargin()
            print(line3)
        }
    }

    /**
     * Parameter order in command-line mode: cube name, target parent database directory, absolute
     * path of the backup file.
     */
    private fun recovery(commandLineParser: CommandLineParser? = null) {
        val cubeName: String
        val databasePath: String
        val backupFilePath: String
        if (commandLineParser != null) {
            cubeName = commandLineParser.getFunctionParameter(0)
            databasePath = commandLineParser.getFunctionParameter(1)
            backupFilePath = commandLineParser.getFunctionParameter(2)
        } else {
            val line = """
            |数据库还原工具：
            |将指定备份文件还原。
            |""".trimMargin()
            print(line)
            cubeName = getCubeName()
            databasePath = getParameter("请输入还原到的目标数据库父目录，一般是名称为 “database” 的目录")
            backupFilePath = getParameter("请输入进行还原的备份文件的绝对路径")
        }
        // The file is checked before `CubeRebuild` is opened, so a wrong path fails without
        // touching the target database.
        val backupFile = Paths.toFile(backupFilePath)
        if (!backupFile.exists()) {
            throw RuntimeException("文件不存在: $backupFilePath")
        }
        CubeRebuild(databasePath, cubeName).use { cubeRebuild ->
            val line = """
            |正在对数据库 $cubeName 进行还原...
            |""".trimMargin()
            print(line)
            cubeRebuild.recovery(backupFile)
            val line2 = """
            |数据库 $cubeName 还原完成！
            |""".trimMargin()
            print(line2)
        }
    }

    /**
     * Rebuilds one cube from an optional backup plus its transaction logs while a timer task
     * reports progress every second. Parameter order in command-line mode: cube name, target
     * parent directory, log directory, backup file, error file, stop flag.
     */
    private fun transactionLogRedo(commandLineParser: CommandLineParser? = null) {
        val cubeName: String
        val targetPath: String
        val transactionLogPath: String
        val backupFilePath: String
        val errorMsgFilePath: String
        val stopWhenError: Boolean
        if (commandLineParser != null) {
            cubeName = commandLineParser.getFunctionParameter(0)
            targetPath = commandLineParser.getFunctionParameter(1)
            transactionLogPath = commandLineParser.getFunctionParameter(2)
            backupFilePath = commandLineParser.getFunctionParameter(3)
            errorMsgFilePath = commandLineParser.getFunctionParameter(4)
            // On the command line, only "1" stops on error and any other value keeps going.
            // Interactively, an empty answer also means stop, so the defaults differ between the
            // two modes.
            stopWhenError = commandLineParser.getFunctionParameter(5) == "1"
        } else {
            val line = """
            |事务日志 redo 工具：
            |根据备份文件和事务日志进行重建数据库。
            |""".trimMargin()
            print(line)
            cubeName = getCubeName()
            targetPath = getParameter("请输入新建数据库父目录的绝对路径")
            transactionLogPath = getParameter("请输入事务日志目录绝对路径")
            // With `allowNull` an empty answer arrives as "" and is passed on unchanged. The
            // prompt says this means the redo starts from the beginning of the logs with no
            // backup.
            backupFilePath = getParameter("请输入备份文件绝对路径（空表示没有备份文件，事务日志从头开始redo）", true)
            // The default error file is `errorMsg.txt` under the target directory, turned into an
            // absolute path so the message shows exactly where it will go.
            val defaultErrorMsgFile = Paths.get(targetPath, "errorMsg.txt").toAbsolutePath().toString()
            val userErrorMsgFile = getParameter("请输入错误日志记录文件的路径, 默认为 $defaultErrorMsgFile", true)
            errorMsgFilePath = if (userErrorMsgFile == "") {
                Paths.get(targetPath, "errorMsg.txt").toAbsolutePath().toString()
            } else {
                userErrorMsgFile
            }
            val stopWhenErrorAnswer = getParameter("如果命令执行出错了，是否停止运行？（1：停止，2：继续运行。默认停止）", true)
            // For example "1" gives true, "" gives true, and "2" or "x" gives false, so only an
            // explicit non-"1" answer keeps going after errors.
            stopWhenError = stopWhenErrorAnswer == "1" || stopWhenErrorAnswer == ""
        }
        val line1 = """
            |正在对数据库 $cubeName 进行重建...
            |""".trimMargin()
        print(line1)
        val cubeTool = CubeTool()
        // The same array is handed to the progress task and pushed onto `OlapContext`, which is
        // how the task sees the redo's progress. The three `-1L` entries and the queue are used
        // only through those two.
        val context = arrayOf<Any>(-1L, -1L, -1L, ConcurrentLinkedQueue<String>())
        val progressTask = TransactionRedoTask("事务日志redo", errorMsgFilePath, context)
        val timer = Timer()
        // The first run is immediate and then repeats every 1000 ms. `Timer()` starts a non-daemon
        // thread, so the outer `finally` must cancel it or the JVM would keep running.
        timer.schedule(progressTask, 0, 1000)
        try {
            // The push is paired with a pop in its own `finally`, so the context is removed even
            // when the redo throws, and this happens before the timer stops.
            OlapContext.push(context)
            try {
                cubeTool.transactionLogRedo(targetPath, cubeName, backupFilePath, transactionLogPath, stopWhenError)
            } finally {
                OlapContext.pop(context)
            }
        } finally {
            progressTask.cancel()
            timer.cancel()
        }
        // Printed only when the redo returns normally. On an exception both `finally` blocks run
        // and the exception propagates past this line.
        val line2 = """
            |数据库 $cubeName 已重建成功!
            |""".trimMargin()
        print(line2)
    }

    /**
     * Converts one cube directory's metadata from the MMF form to json through
     * `CubeTool.downgradeMetadata`.
     */
    private fun singleDatabaseDowngradeMetadata(commandLineParser: CommandLineParser? = null) {
        val cubePath = if (commandLineParser != null) {
            commandLineParser.getFunctionParameter(0)
        } else {
            val line = """
            |指定数据库元数据降级（由 MMF 版本降级为 json 版本）工具：
            |执行指定目录下所在的数据库的元数据降级。
            |""".trimMargin()
            print(line)
            getParameter("请输入您需要操作数据库目录，一般是跟 cube 同名的目录")
        }
        val line1 = "正在对数据库的元数据降级...\n"
        print(line1)
        val tool = CubeTool()
        // A failure is printed with its stack trace and not rethrown, so the completion message
        // below appears even after an error.
        try {
            tool.downgradeMetadata(cubePath)
        } catch (ex: Exception) {
            val line2 = "数据库元数据降级过程中出现问题，报错堆栈信息如下：\n"
            print(line2)
            ex.printStackTrace()
        }
        val line3 = "已完成对数据库的元数据降级！\n"
        print(line3)
    }

    /**
     * Runs the same downgrade for every cube folder under one parent directory, after asking for
     * confirmation on standard input in both modes.
     */
    private fun allDatabaseDowngradeMetadata(commandLineParser: CommandLineParser? = null) {
        val databasePath = if (commandLineParser != null) {
            commandLineParser.getFunctionParameter(0)
        } else {
            val line = """
            |所有数据库元数据降级（由 MMF 版本降级为 json 版本）工具：
            |执行指定目录下所有数据库的元数据降级。
            |""".trimMargin()
            print(line)
            getParameter("请输入您需要操作所有数据库父目录，一般是名称为 “database” 的目录")
        }
        val line1 = "请再次确认是否执行 $databasePath 目录下所有数据库的元数据降级？（Y/N）："
        print(line1)
        val sure = readLine()
        if (null != sure && sure.equals("Y", true)) {
            val line2 = "正在对所有数据库的元数据降级...\n"
            print(line2)
            val tool = CubeTool()
            val databaseFolder = Paths.toFile(databasePath)
            // Only direct subdirectories are treated as cubes, and plain files are skipped. A
            // failure in one cube is printed and the loop moves on to the next, so one bad cube
            // does not stop the rest.
            for (cubeFolder in databaseFolder.listFiles()) {
                if (cubeFolder.isDirectory) {
                    try {
                        tool.downgradeMetadata(cubeFolder.path)
                    } catch (ex: Exception) {
                        val line3 = """
            |数据库 ${cubeFolder.name} 元数据降级过程中出现问题，报错堆栈信息如下：
            |""".trimMargin()
                        print(line3)
                        ex.printStackTrace()
                    }
                }
            }
            val line3 = "已完成对所有数据库的元数据降级！\n"
            print(line3)
        } else {
            val line2 = "取消执行元数据降级！\n"
            print(line2)
        }
    }

    /**
     * Prints the two LSNs stored in a binary `lsn.control` file. A null result is reported as a
     * missing control file.
     */
    private fun readLSNControl(commandLineParser: CommandLineParser? = null) {
        val controlFilePath = if (commandLineParser != null) {
            commandLineParser.getFunctionParameter(0)
        } else {
            val line = """
            |解析 lsn.control 文件工具：
            |解析二进制格式的 lsn.control 文件，展示其保存的 recoveryStartLSN 和 recoveryEndLSN。
            |""".trimMargin()
            print(line)
            getParameter("请输入您需要操作的 lsn.control 文件绝对路径")
        }
        val tool = ReplicationTool()
        val pair = tool.readLSNControl(controlFilePath)
        if (pair == null) {
            println("未能找到 control 文件：$controlFilePath")
        } else {
            println("recoveryStartLSN = ${pair.first}, recoveryEndLSN = ${pair.second}")
        }
    }

    /**
     * Overwrites both LSNs in `lsn.control`. Parameter order in command-line mode: path, start
     * LSN, end LSN.
     */
    private fun updateLSNControl(commandLineParser: CommandLineParser? = null) {
        val controlFilePath: String
        val recoveryStartLSN: Long
        val recoveryEndLSN: Long
        if (commandLineParser != null) {
            controlFilePath = commandLineParser.getFunctionParameter(0)
            // In command-line mode `toLong` throws `NumberFormatException` on bad text.
            // Interactively, `getLongParameter` returns null and the tool quits quietly.
            recoveryStartLSN = commandLineParser.getFunctionParameter(1).toLong()
            recoveryEndLSN = commandLineParser.getFunctionParameter(2).toLong()
        } else {
            val line = """
            |更改 lsn.control 文件工具：
            |更改 lsn.control 文件，更新为指定的 recoveryStartLSN 和 recoveryEndLSN。
            |""".trimMargin()
            print(line)
            controlFilePath = getParameter("请输入您需要操作的 lsn.control 文件绝对路径")
            // Leaving at the first bad number means the control file is updated either with both
            // values or not at all.
            recoveryStartLSN = getLongParameter("请输入更新后的 recoveryStartLSN") ?: return
            recoveryEndLSN = getLongParameter("请输入更新后的 recoveryEndLSN") ?: return
        }
        val tool = ReplicationTool()
        tool.updateLSNControl(controlFilePath, recoveryStartLSN, recoveryEndLSN)
        println("完成更新 control 文件！")
    }

    /**
     * Like `readLSNControl`, but for `olap.control`, which holds three LSNs. A null triple is
     * reported as a missing file.
     */
    private fun readOlapControl(commandLineParser: CommandLineParser? = null) {
        val controlFilePath = if (commandLineParser != null) {
            commandLineParser.getFunctionParameter(0)
        } else {
            val line = """
            |解析 olap.control 文件工具：
            |解析二进制格式的 olap.control 文件，展示其保存的 recoveryStartLSN 、recoveryEndLSN 和 checkPointLSN。
            |""".trimMargin()
            print(line)
            getParameter("请输入您需要操作的 olap.control 文件绝对路径")
        }
        val tool = ReplicationTool()
        val triple = tool.readOlapControl(controlFilePath)
        if (triple == null) {
            println("未能找到 control 文件：$controlFilePath")
        } else {
            println("recoveryStartLSN = ${triple.first}, recoveryEndLSN = ${triple.second}, checkPointLSN = ${triple.third}")
        }
    }

    /**
     * Overwrites all three LSNs in `olap.control`. Command-line order: path, start LSN, end LSN,
     * checkpoint LSN.
     */
    private fun updateOlapControl(commandLineParser: CommandLineParser? = null) {
        val controlFilePath: String
        val recoveryStartLSN: Long
        val recoveryEndLSN: Long
        val checkPointLSN: Long
        if (commandLineParser != null) {
            controlFilePath = commandLineParser.getFunctionParameter(0)
            recoveryStartLSN = commandLineParser.getFunctionParameter(1).toLong()
            recoveryEndLSN = commandLineParser.getFunctionParameter(2).toLong()
            checkPointLSN = commandLineParser.getFunctionParameter(3).toLong()
        } else {
            val line = """
            |更改 olap.control 文件工具：
            |更改 olap.control 文件，更新为指定的 recoveryStartLSN 和 recoveryEndLSN。
            |""".trimMargin()
            print(line)
            controlFilePath = getParameter("请输入您需要操作的 olap.control 文件绝对路径")
            recoveryStartLSN = getLongParameter("请输入更新后的 recoveryStartLSN") ?: return
            recoveryEndLSN = getLongParameter("请输入更新后的 recoveryEndLSN") ?: return
            // Each of the three numbers must parse, or nothing is written.
            checkPointLSN = getLongParameter("请输入更新后的 checkPointLSN") ?: return
        }
        val tool = ReplicationTool()
        tool.updateOlapControl(controlFilePath, recoveryStartLSN, recoveryEndLSN, checkPointLSN)
        println("完成更新 control 文件！")
    }

    /**
     * Command-line order: redo directory, output text file, start LSN, end LSN.
     */
    private fun parseRedo(commandLineParser: CommandLineParser? = null) {
        val redoPath: String
        val parseFilePath: String
        val startLSN: Long
        val endLSN: Long
        if (commandLineParser != null) {
            redoPath = commandLineParser.getFunctionParameter(0)
            parseFilePath = commandLineParser.getFunctionParameter(1)
            startLSN = commandLineParser.getFunctionParameter(2).toLong()
            endLSN = commandLineParser.getFunctionParameter(3).toLong()
        } else {
            val line = """
            |解析 redo 日志工具：
            |将指定 LSN 范围的二进制格式的 redo 日志解析为文本格式。
            |""".trimMargin()
            print(line)
            redoPath = getParameter("请输入您需要操作的 redo 日志目录绝对路径")
            parseFilePath = getParameter("请输入解析后文本的存放文件绝对路径")
            startLSN = getLongParameter("请输入 startLSN") ?: return
            endLSN = getLongParameter("请输入 endLSN") ?: return
        }
        val tool = ReplicationTool()
        // `ReplicationTool.parseRedo` takes the LSN range first and the two paths after, which is
        // a different order from how they are collected above.
        tool.parseRedo(startLSN, endLSN, redoPath, parseFilePath)
        println("完成解析 LSN（$startLSN - $endLSN）的 redo 文件！")
    }

    /**
     * Command-line order: database directory, then backup target directory.
     */
    private fun totalBackup(commandLineParser: CommandLineParser? = null) {
        val databasePath: String
        val backupPath: String
        if (commandLineParser != null) {
            databasePath = commandLineParser.getFunctionParameter(0)
            backupPath = commandLineParser.getFunctionParameter(1)
        } else {
            val line = """
            |全量备份工具：
            |全量备份，仅对数据库进行全量备份，未涉及控制文件和redo.record。
            |""".trimMargin()
            print(line)
            databasePath = getParameter("请输入您需要操作的数据库目录，一般是名称为 “database” 的目录")
            backupPath = getParameter("请输入备份的目标目录")
        }
        println("开始全量备份...")
        val tool = ReplicationTool()
        tool.totalBackup(databasePath, backupPath)
        println("完成全量备份！")
    }

    /**
     * Command-line order is backup file first, then database directory, the reverse of
     * `totalBackup`. `ReplicationTool.totalRecovery` takes them in that same order.
     */
    private fun totalRecovery(commandLineParser: CommandLineParser? = null) {
        val backupPath: String
        val databasePath: String
        if (commandLineParser != null) {
            backupPath = commandLineParser.getFunctionParameter(0)
            databasePath = commandLineParser.getFunctionParameter(1)
        } else {
            val line = """
            |全量恢复工具：
            |根据全量备份文件进行全量恢复。
            |""".trimMargin()
            print(line)
            backupPath = getParameter("请输入您需要全量恢复的备份文件绝对路径")
            databasePath = getParameter("请输入恢复的目标数据库目录，一般是名称为 “database” 的目录")
        }
        println("开始全量恢复...")
        val tool = ReplicationTool()
        tool.totalRecovery(backupPath, databasePath)
        println("完成全量恢复！")
    }

    /**
     * Passes the source and target parent directories to `CubeTool.totalTransactionLogRedo`, which
     * rebuilds every cube found under the source.
     */
    private fun totalTransactionLogRedo(commandLineParser: CommandLineParser? = null) {
        val sourcePath: String
        val targetPath: String
        if (commandLineParser != null) {
            sourcePath = commandLineParser.getFunctionParameter(0)
            targetPath = commandLineParser.getFunctionParameter(1)
        } else {
            val line = """
            |所有数据库事务日志 redo 工具：
            |将所有保存所有事务日志的 cube 进行重做（不包含从其他地方还原过来的 cube）。
            |""".trimMargin()
            print(line)
            sourcePath = getParameter("请输入原始数据库父目录的绝对路径")
            targetPath = getParameter("请输入新建数据库父目录的绝对路径")
        }
        val line1 = "正在对数据库进行重建...\n"
        print(line1)
        val cubeTool = CubeTool()
        cubeTool.totalTransactionLogRedo(sourcePath, targetPath)
        val line2 = "数据库已重建成功!\n"
        print(line2)
    }

    /**
     * Takes one parent database path and hands the whole comparison to `BitMapCheckTool`. The
     * success message only means the call returned without throwing.
     */
    private fun checkBitMap(commandLineParser: CommandLineParser? = null) {
        val sourcePath: String
        if (commandLineParser != null) {
            sourcePath = commandLineParser.getFunctionParameter(0)
        } else {
            val line = "所有数据库位图对比工具："
            print(line)
            sourcePath = getParameter("请输入数据库父目录的绝对路径")
        }
        val line1 = "正在对数据库进行位图对比...\n"
        print(line1)
        BitMapCheckTool.checkBitMap(sourcePath)
        val line2 = "数据库位图对比成功!\n"
        print(line2)
    }

    /**
     * Counts cubes, database size, redo files, backup sizes and executed commands for one service
     * root, and writes them into five timestamped text files. It is reachable only from the menu,
     * because it has no parser parameter.
     */
    private fun getIndicators() {
        // `exitProcess(1)` ends the whole JVM on Windows, not just this tool, so the menu does not
        // come back.
        if(FileTools.checkIsWindows()) {
            println("该操作暂不支持windows操作系统")
            exitProcess(1)
        }
        val olapPath = getParameter("请输入需要统计指标的多维库服务的根目录")
        // A blank answer falls back to `redoDir` under the service root. For example a root of
        // `/olap` gives `/olap/redoDir` on a `/` system, and the backup default below works the
        // same way with `backupDir`.
        var redoPath = getParameter("请输入当前配置的redo目录（如果不输入，则为默认路径）", true)
        if(redoPath.isBlank()) {
            redoPath = "$olapPath${fileSeparator}redoDir"
        }
        var backupPath = getParameter("请输入当前配置的backup目录（如果不输入，则为默认路径）", true)
        if(backupPath.isBlank()) {
            backupPath = "$olapPath${fileSeparator}backupDir"
        }
        // All three input folders are checked before any output folder or file is created, so a
        // wrong path fails without leaving empty result files behind.
        FileTools.checkFolderPath(olapPath)
        FileTools.checkFolderPath(redoPath)
        FileTools.checkFolderPath(backupPath)

        var resPath = getParameter("请输入统计结果文件的生成目录（如果不输入，则为: $olapPath${fileSeparator}indicators）", true)
        if(resPath.isBlank()) {
            // The default result folder is `indicators` under the service root. The check below
            // also creates a folder the user names if it does not exist yet.
            val file = Paths.toFile("$olapPath${fileSeparator}indicators")
            if(!file.exists()) {
                file.mkdirs()
            }
            resPath = file.absolutePath
        }
        if(!Paths.toFile(resPath).exists()) {
            Paths.toFile(resPath).mkdirs()
        }
        println("==========开始统计==========")
        // All five files share this second-precision stamp, for example
        // `indicator-<stamp>-total.txt`, so the files from one run sort together and a later run
        // does not overwrite them.
        val time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        val prefix = "indicator"
        val totalFile = Paths.toFile(resPath, "${prefix}-$time-total.txt")
        totalFile.createNewFile()
        val cubeSizeResFile = Paths.toFile(resPath, "${prefix}-$time-cubeSize.txt")
        cubeSizeResFile.createNewFile()
        val redoResFile = Paths.toFile(resPath, "${prefix}-$time-redoDate.txt")
        redoResFile.createNewFile()
        val backupResFile = Paths.toFile(resPath, "${prefix}-$time-backupDate.txt")
        backupResFile.createNewFile()
        val commandsNumResFile = Paths.toFile(resPath, "${prefix}-$time-commandsNumDate.txt")
        commandsNumResFile.createNewFile()

        // The cube size and command counts are read from `database` under the service root, not
        // from the redo or backup folders.
        val databaseDirFile = Paths.toFile(olapPath, "database")
        FileTools.checkFolderPath(databaseDirFile.absolutePath)
        val totalSizeCal = FileTools.getSize(databaseDirFile.absolutePath)
        var totalCubeCal = 0L
        var totalRedoCal = 0L
        var totalBackupSizeCal = 0L
        var totalCommandsNumCal = 0L

        // All four maps are collected before anything is written. Each result file then gets one
        // header line and one `key:value` line per map entry.
        val cubeSizeMap = IndicatorTools.getAllCubeSize(databaseDirFile.absolutePath)
        val redoNumMap = IndicatorTools.getRedoNumMap(redoPath)
        val backupSizeMap = IndicatorTools.getBackupSizeMap(backupPath)
        val commandsNumMap = IndicatorTools.getCommandsNumMap(databaseDirFile.absolutePath)
        
        cubeSizeResFile.bufferedWriter().use { out ->
            out.write("cube名称:cube大小(KB)")
            out.newLine()
            for(entry in cubeSizeMap.entries) {
                out.write(entry.key + ":" + entry.value)
                out.newLine()
                // The cube total is the number of entries in the size map, not a sum of sizes.
                totalCubeCal++
            }
        }
        redoResFile.bufferedWriter().use { out ->
            out.write("日期（yyMMdd）:对应日期生成的redo文件数量")
            out.newLine()
            for(entry in redoNumMap.entries) {
                out.write("${entry.key}:${entry.value}")
                out.newLine()
                // The redo total adds up the counts per day. For example entries 3 and 5 give 8.
                totalRedoCal += entry.value
            }
        }
        backupResFile.bufferedWriter().use { out ->
            out.write("日期（yyMMdd）:对应日期生成的备份文件大小（增备和全备）（KB）")
            out.newLine()
            for(entry in backupSizeMap.entries) {
                out.write("${entry.key}:${entry.value}")
                out.newLine()
                totalBackupSizeCal += entry.value
            }
        }
        commandsNumResFile.bufferedWriter().use { out ->
            out.write("日期（yyMMdd）:执行的命令数量")
            out.newLine()
            for(entry in commandsNumMap.entries) {
                out.write("${entry.key}:${entry.value}")
                out.newLine()
                totalCommandsNumCal += entry.value
            }
        }
        // Written last because it needs the four totals gathered while the other files were
        // written. The database size here comes from `FileTools.getSize` on the whole `database`
        // folder.
        totalFile.bufferedWriter().use {out ->
            out.write("cube总数量:$totalCubeCal")
            out.newLine()
            out.write("database目录磁盘空间占用大小（KB）:$totalSizeCal")
            out.newLine()
            out.write("redo文件总数量:$totalRedoCal")
            out.newLine()
            out.write("备份文件总大小（增备和全备）（KB）:$totalBackupSizeCal")
            out.newLine()
            out.write("命令总共执行数量:$totalCommandsNumCal")
        }
        println("==========统计完成，结束==========")

    }

    /**
     * Shrinks a cube's metadata by regenerating the three metadata files from a copy. The
     * originals are kept in a timestamped folder and restored if anything fails.
     */
    private fun reduceMetadataFile() {
        val sourcePath = getParameter("请输入需要缩减的元数据文件所在目录")
        FileTools.checkFolderPath(sourcePath)

        // All three files must exist before anything is copied or deleted. One missing file stops
        // the tool with nothing changed.
        val metaFileNames = arrayOf("cube.metaB2", "cube.metaE2", "cube.metaH2")
        metaFileNames.forEach{
            if(!Paths.toFile(sourcePath, it).exists()) {
                throw RuntimeException("请检查所输入路径，该路径下元数据文件不完整")
            }
        }
        println("==========正在备份原始的元数据文件==========")
        // The copy folder is created inside the source directory itself, with a second-precision
        // timestamp in its name so repeated runs do not collide.
        val backupPath = Paths.toFile(sourcePath, "meta_backup_" + SimpleDateFormat("yyyy_MMdd_HHmmss").format(Date()))
        backupPath.mkdir()
        metaFileNames.forEach{
            FileUtils.copyFile(Paths.toFile(sourcePath, it), Paths.toFile(backupPath.absolutePath, it))
        }
        println("==========原始的元数据文件备份完毕（该备份文件不会自动删除），备份路径: ${backupPath.absolutePath}==========")
        try {
            println("==========正在缩减元数据文件==========")
            val startTime = System.currentTimeMillis()
            // The originals are deleted only after the copies exist. `reduceMetadataFile` then
            // reads from the backup folder and writes new files into `sourcePath`.
            metaFileNames.forEach{
                FileUtils.delete(Paths.toFile(sourcePath, it))
            }
            val tool = CubeTool()
            tool.reduceMetadataFile(backupPath.absolutePath, sourcePath)
            val timeCost = System.currentTimeMillis() - startTime
            println("==========元数据文件缩减完毕, 耗时: $timeCost ms==========")
        }  catch (t: Throwable) {
            // On any failure the copies are copied back over whatever the tool wrote into
            // `sourcePath` and the backup directory is removed. The original cause is kept as the
            // cause of the rethrown exception. On success the backup directory is kept.
            metaFileNames.forEach{
                FileUtils.copyFile(Paths.toFile(backupPath.absolutePath, it), Paths.toFile(sourcePath, it))
            }
            FileUtils.deleteDirectory(backupPath)
            throw RuntimeException("缩减元数据文件失败", t)
        }
    }

    /**
     * Writes one cube directory's metadata into a json file through `CubeTool`. The json path is
     * asked for separately and may be anywhere.
     */
    private fun exportMetadataToJson() {
        val metadataPath = getParameter("请输入需要导出的元数据文件所在目录（cube对应的目录）")
        FileTools.checkFolderPath(metadataPath)

        val jsonFilePath = getParameter("请输入导出的json文件的路径")
        val jsonFile = Paths.toFile(jsonFilePath)
        // An existing file is left as it is here, and the export is expected to write over it.
        if(!jsonFile.exists()) {
            jsonFile.createNewFile()
        }
        println("==========正在导出元数据文件==========")
        try {
            val tool = CubeTool()
            tool.exportMetadataToJson(metadataPath, jsonFilePath)
            println("==========元数据文件成功导出为json文件==========")
        } catch (t: Throwable) {
            // On any failure the json file at that path is deleted, whether this run created it or
            // it already existed, and the original error is kept as the cause.
            FileUtils.delete(jsonFile)
            throw RuntimeException("元数据文件导出失败", t)
        }
    }

    /**
     * Builds metadata files in a target directory from a json file. It has no cleanup step, so a
     * failure can leave partly written files in the target directory.
     */
    private fun importMetadataFromJson() {
        val targetMetadataPath = getParameter("请输入新的元数据文件的生成目录")
        FileTools.checkFolderPath(targetMetadataPath)

        val jsonFilePath = getParameter("请输入json文件的绝对路径")
        val reorganizeStr = getParameter("是否对元数据进行重新整理（重新生成objectId）？ 0 否 1 是，默认为是", true)
        // Only an exact "0" turns reorganizing off. An empty answer, "1" or any other text gives
        // true, which matches the prompt's default of yes.
        val reorganize = reorganizeStr != "0"

        println("==========正在解析并生成元数据文件==========")
        try {
            val tool = CubeTool()
            tool.importMetadataFromJson(targetMetadataPath, jsonFilePath, reorganize)
            println("==========元数据文件生成成功==========")
        } catch (t: Throwable) {
            // The cause is kept, so the underlying parse or write error still shows in the stack
            // trace.
            throw RuntimeException("元数据文件生成失败", t)
        }
    }
}
