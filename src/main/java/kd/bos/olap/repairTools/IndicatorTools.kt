/*
 * Builds per-day statistics from a database's folders on disk: how many .redo files there are, the
 * total size of backup folders, and how many transaction commands there are, plus the size of each
 * top-level folder. Each per-day method walks a directory listing and derives a yyyyMMdd integer
 * key, either from a file's last-modified time or from a folder name. It adds into a mutable map
 * and returns a copy sorted by that key, which is date order. Sizes come from FileTools.getSize,
 * and the methods share no state.
 */
package kd.bos.olap.repairTools

import java.text.SimpleDateFormat
import java.util.SortedMap
import kd.bos.olapServer2.common.Paths
import kotlin.math.abs

object IndicatorTools {

    /**
     * 统计每天 日志文件个数
     */
    fun getRedoNumMap(redoFolderPath: String): Map<Int, Int> {
        val redoNumMap = mutableMapOf<Int, Int>()
        val sdf = SimpleDateFormat("yyyyMMdd")
        // listFiles returns null when the path is not a readable directory, so the !! makes such a
        // path throw instead of giving an empty map.
        for (redoFile in Paths.toFile(redoFolderPath).listFiles()!!) {
            if (redoFile.isFile) {
                if (!redoFile.name.endsWith(".redo")) continue
                // The default time zone decides the day, so files near midnight can land on
                // different days on different machines.
                val date = sdf.format(redoFile.lastModified()).toInt()
                if (redoNumMap.containsKey(date)) {
                    val count = redoNumMap[date]!!
                    redoNumMap[date] = count + 1
                } else {
                    redoNumMap[date] = 1
                }
            }
        }
        return redoNumMap.toSortedMap()
    }

    /**
     * 统计每天备份总大小
     */
    fun getBackupSizeMap(backupFolderPath: String): SortedMap<Int, Long> {
        val backupSizeMap = mutableMapOf<Int, Long>()
        for (folder in Paths.toFile(backupFolderPath).listFiles()!!) {
            if (folder.isDirectory) {
                if (!folder.name.endsWith("total") && !folder.name.endsWith("increment")) continue
                // Folder names must start with eight digits; shorter names throw
                // StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
                val date = folder.name.substring(0, 8).toInt()
                val totalSize = FileTools.getSize(folder.absolutePath)
                if (backupSizeMap.containsKey(date)) {
                    val tempSize = backupSizeMap[date]!!
                    backupSizeMap[date] = tempSize + totalSize
                } else {
                    backupSizeMap[date] = totalSize
                }
            }
        }
        return backupSizeMap.toSortedMap()
    }

    /**
     * 统计每天事务日志数量(根据事务日志文件名里版本号之差)
     */
    fun getCommandsNumMap(databaseFolderPath: String): Map<Int, Int> {
        val commandsMap = mutableMapOf<Int, Int>()
        val sdf = SimpleDateFormat("yyyyMMdd")
        for (folder in Paths.toFile(databaseFolderPath).listFiles()!!) {
            if (folder.isDirectory) {
                for (file in folder.listFiles()!!) {
                    if (file.name.startsWith("commands_")) {
                        val firstUnderscore = file.name.indexOf("_")
                        val lastUnderscore = file.name.lastIndexOf("_")
                        val lastDot = file.name.lastIndexOf(".")
                        // Expects names like commands_100_250.log, which give start 100 and end
                        // 250 and count 150; abs makes the order of the two versions irrelevant.
                        val startVersion = file.name.substring(firstUnderscore + 1, lastUnderscore).toInt()
                        val endVersion = file.name.substring(lastUnderscore + 1, lastDot).toInt()
                        val totalCommands = abs(startVersion - endVersion) // 文件名中两个版本号之差即为数量

                        val date = sdf.format(file.lastModified()).toInt()
                        if (commandsMap.containsKey(date)) {
                            val tempTotal = commandsMap[date]!!
                            commandsMap[date] = tempTotal + totalCommands
                        } else {
                            commandsMap[date] = totalCommands
                        }
                    }
                }
            }
        }
        return commandsMap.toSortedMap()
    }

    /**
     * The result is keyed by folder name and is not sorted.
     */
    fun getAllCubeSize(databasePath: String): Map<String, Long> {
        val allCubeSizeMap = mutableMapOf<String, Long>()
        for (folder in Paths.toFile(databasePath).listFiles()!!) {
            if (folder.isDirectory) {
                allCubeSizeMap[folder.name] = FileTools.getSize(folder.absolutePath)
            }
        }
        return allCubeSizeMap
    }
}
