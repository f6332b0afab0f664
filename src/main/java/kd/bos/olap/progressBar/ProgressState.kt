/*
 * Tracks one task's progress from a start value toward a positive maximum, along with elapsed
 * time: a duration carried in from before construction plus the time since construction. close()
 * only clears the alive flag.
 */
package kd.bos.olap.progressBar

import java.time.Duration
import java.time.Instant

class ProgressState(
    val taskName: String,
    val maxValue: Long,
    val startValue: Long,
    private val elapsedBeforeStart: Duration,
) : AutoCloseable {

    var extraMessage: String = ""

    var currentValue: Long = startValue

    private val startInstant: Instant = Instant.now()

    val elapsedAfterStart: Duration
        get() = Duration.between(startInstant, Instant.now())

    val totalElapsed: Duration
        get() = elapsedBeforeStart + elapsedAfterStart

    var alive = true


    init {
        require(maxValue > 0)
    }

    /**
     * Overshoot is clamped to 1.0. For example, a currentValue of 50 with a maxValue of 200 gives
     * 0.25.
     */
    val normalizedProgress: Double
        get() = if (maxValue <= 0L) 0.0 else if (currentValue > maxValue) 1.0 else currentValue.toDouble() / maxValue

    fun stepBy(n: Long) {
        currentValue += n
        require(currentValue <= maxValue)
    }

    fun stepTo(n: Long) {
        require(n <= maxValue)
        currentValue = n
    }

    override fun close() {
        alive = false
    }
}
