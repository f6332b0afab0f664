/*
 * Small file-system helpers for the repair tools: an OS check, a directory check that throws on a
 * bad path, and a size lookup that runs du.
 */
package kd.bos.olap.repairTools

import kd.bos.olapServer2.common.Paths

object FileTools {
    /**
     * 获取 文件长度
     *  @param path 文件路径
     *  @return 文件大小, 单位 KB
     * */
    fun getSize(path: String): Long {
        if (checkIsWindows()) {
            throw RuntimeException("该操作暂不支持windows操作系统")
        }
        val file = Paths.toFile(path)
        if (!file.exists()) {
            throw RuntimeException("文件不存在: $path")
        }
        val result: Long
        // du -s prints a total followed by the path. The first whitespace-separated field is
        // parsed as the size, and any failure, including empty output, is wrapped in a
        // RuntimeException.
        val process = Runtime.getRuntime().exec(arrayOf("du", "-s", file.absolutePath))
        try {
            val duOut = process.inputStream.bufferedReader().use { it.readLine() }
            process.waitFor()
            result = duOut.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }[0].toLong()
        } catch (e: Exception) {
            throw RuntimeException("获取文件大小失败", e)
        }
        return result
    }

    /**
     * 判断当前操作系统是否windows
     * */
    fun checkIsWindows(): Boolean {
        val property = System.getProperty("os.name")
        // Any os.name containing "win", in any letter case, counts as Windows.
        return property.contains("win", ignoreCase = true)
    }

    /**
     * 检查输入的路径是否正确
     * */
    fun checkFolderPath(folderPath: String) {
        val folder = Paths.toFile(folderPath)
        if (!folder.exists() || !folder.isDirectory) {
            throw RuntimeException("输入路径有误，该目录不存在或该目录不是文件夹:$folderPath")
        }
    }
}
