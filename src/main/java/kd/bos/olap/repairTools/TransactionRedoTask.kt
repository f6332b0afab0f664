package kd.bos.olap.repairTools

import java.io.BufferedWriter
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import kd.bos.olap.progressBar.ProgressBar
import kd.bos.olapServer2.common.Paths

/**
 * progress holds start, end and current versions as Long, with -1 for not yet known, then a queue
 * of pending error messages.
 */
class TransactionRedoTask(val taskName: String, errorMsgFilePath: String, val progress: Array<Any>) : TimerTask() {

    var progressBar: ProgressBar? = null
    val errorMsgFileWriter: BufferedWriter

    var errorCount: Int = 0

    init {
        val errorFile = Paths.get(errorMsgFilePath).toFile()
        if (!errorFile.exists()) {
            errorFile.createNewFile()
        }
        // The writer does not append, so an existing error file is overwritten.
        errorMsgFileWriter = errorFile.writer().buffered()
    }

    // Synchronized, so the last run in `cancel` never overlaps one that the timer started.
    @Synchronized
    override fun run() {
        val startVersion = progress[0] as Long
        val endVersion = progress[1] as Long
        val currentVersion = progress[2] as Long
        val errorMessages = progress[3] as ConcurrentLinkedQueue<String>

        // The bar is built once, when both bounds are known; the range is inclusive, so versions
        // 10 to 19 give 10 steps.
        if (progressBar == null && startVersion != -1L && endVersion != -1L) {
            println("开始执行命令， startVersion: $startVersion, endVersion: $endVersion, 一共要执行 ${endVersion - startVersion + 1} 条命令")
            progressBar = ProgressBar(taskName, 0, endVersion - startVersion + 1)
        }
        if (progressBar != null && currentVersion != -1L) {
            progressBar?.stepTo(currentVersion - startVersion + 1)
        }
        while (errorMessages.isNotEmpty()) {
            // errorCount keeps growing across runs, one per drained message.
            errorCount++
            errorMsgFileWriter.write(errorMessages.poll())
            errorMsgFileWriter.newLine()
        }
        progressBar?.setExtraMessage("报错命令个数: $errorCount")
    }

    @Synchronized
    override fun cancel(): Boolean {
        val cancelled = super.cancel()
        // One last run takes in the progress and the errors that came after the timer's last run.
        run()
        progressBar?.close()
        // Closing flushes buffered error lines to the file.
        errorMsgFileWriter.close()
        return cancelled
    }
}
