/*
 * Drives a console progress bar. A ProgressState holds the counters and the message, the step
 * methods update it, and a single daemon thread runs ProgressAction at a fixed interval to render
 * and print it. close stops the periodic run, closes the state and runs the action one last time.
 */
package kd.bos.olap.progressBar

import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ProgressBar(taskName: String, startValue: Long, maxValue: Long, updateIntervalMillis: Long, elapsedBeforeStart: Duration, renderer: ProgressRenderer, printer: ProgressPrinter) : AutoCloseable {
    private val threadName = "ProgressBar"
    private val progressState: ProgressState
    private val action: ProgressAction
    private val scheduledThreadPoolExecutor: ScheduledThreadPoolExecutor
    private val scheduledTask: ScheduledFuture<*>

    /**
     * Defaults are a one-second refresh, no earlier elapsed time, the colorful Unicode block style
     * and standard error as output.
     */
    constructor(task: String, startValue: Long, maxValue: Long) : this(task,
            startValue,
            maxValue,
            TimeUnit.SECONDS.toMillis(1),
            Duration.ZERO,
            ProgressRenderer(ProgressStyle.COLORFUL_UNICODE_BLOCK),
            ProgressPrinter(System.err)) {
    }

    fun getExtraMessage(): String {
        return progressState.extraMessage
    }

    fun setExtraMessage(value: String) {
        progressState.extraMessage = value
    }

    fun stepBy(n: Long) {
        progressState.stepBy(n)
    }

    fun stepBy(n: Int) {
        progressState.stepBy(n.toLong())
    }

    fun stepTo(n: Long) {
        progressState.stepTo(n)
    }

    fun step(): ProgressBar {
        progressState.stepBy(1L)
        return this
    }

    override fun close() {
        // Passing false lets a refresh already in progress finish without interruption. The final
        // run comes after the state is closed, and get() waits for it, so the last frame and the
        // closing newline are out before close returns.
        scheduledTask.cancel(false)
        progressState.close()
        scheduledThreadPoolExecutor.schedule(action, 0, TimeUnit.NANOSECONDS).get()
        // Nothing runs on the executor any more, so its thread can end.
        scheduledThreadPoolExecutor.shutdown()
    }

    init {
        progressState = ProgressState(taskName, maxValue, startValue, elapsedBeforeStart)
        action = ProgressAction(progressState, renderer, printer)
        scheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(1) { runnable: Runnable? ->
            val thread: Thread = Executors.defaultThreadFactory().newThread(runnable)
            thread.name = threadName
            // A daemon thread does not keep the JVM alive if close is never called.
            thread.isDaemon = true
            thread
        }
        // Runs first with no delay and then every updateIntervalMillis, but a run prints nothing
        // until the value exceeds its start.
        scheduledTask = scheduledThreadPoolExecutor.scheduleAtFixedRate(action, 0, updateIntervalMillis, TimeUnit.MILLISECONDS)
    }
}
