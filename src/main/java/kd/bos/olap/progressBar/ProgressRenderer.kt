/*
 * Turns a ProgressState into one line: task name, percentage, a bar of blocks with one partial
 * cell, then the count, the elapsed and estimated remaining time, and the extra message. The bar
 * gets whatever part of the 100 display columns the prefix and suffix leave.
 */
package kd.bos.olap.progressBar

import java.time.Duration

class ProgressRenderer(private val style: ProgressStyle) {
    private val maxLength = 100

    fun render(progress: ProgressState): String {
        val prefix: String = progress.taskName + ' ' + getPercentage(progress) + ' ' + style.leftBracket

        val prefixLength: Int = getLength(prefix)
        val suffix: String = style.rightBracket + ' ' + getRatio(progress) + " (" + getAlreadyRunTime(progress) + " / " + getRemainTime(progress) + ") " + progress.extraMessage
        val suffixLength: Int = getLength(suffix)
        // A long name or message can push this to zero or below, and the repeat calls then add
        // nothing.
        val middleLength: Int = maxLength - prefixLength - suffixLength
        val sb = StringBuilder(maxLength)
        sb.append(prefix)
        // Example: normalized progress 0.37 over 50 columns is 18.5, which gives 18 full blocks,
        // and with 8 fraction symbols the leftover 0.5 picks index 4.
        sb.append(repeat(style.block, getProgressIntegralPartNum(progress, middleLength)))
        if (progress.currentValue < progress.maxValue) {
            val fraction: Int = getProgressFractionalPartNum(progress, middleLength)
            if (fraction != 0) {
                sb.append(style.fractionSymbols[fraction]).append(style.delimitingSequence)
            } else {
                sb.append(style.delimitingSequence).append(style.rightSideFractionSymbol)
            }
            // The partial cell takes one column, so the padding fills the rest of the middle. Once
            // current reaches max this branch is skipped and no partial cell is drawn.
            sb.append(repeat(style.space, middleLength - getProgressIntegralPartNum(progress, middleLength) - 1))
        }
        sb.append(suffix)
        return sb.toString()
    }

    private fun getAlreadyRunTime(progress: ProgressState): String {
        return formatDuration(progress.totalElapsed)
    }

    private fun getRemainTime(progress: ProgressState): String {
        val res = if (progress.currentValue - progress.startValue == 0L) {
            // This returns from the function itself, which also keeps dividedBy from being called
            // with zero.
            return "?"
        } else {
            // Average time per completed step times the steps left: 20 s for steps 0 to 10 of 100
            // gives 2 s times 90, shown as 0:03:00.
            progress.elapsedAfterStart
                    .dividedBy(progress.currentValue - progress.startValue)
                    .multipliedBy(progress.maxValue - progress.currentValue)
        }

        return formatDuration(res)
    }

    private fun getPercentage(progress: ProgressState): String {
        val res = (100 * progress.currentValue.toDouble() / progress.maxValue)
                .let { "${Math.floor(it).toInt()}%" }
        // Right-aligned to four columns, so 7.9 percent shows as "  7%".
        return repeat(' ', 4 - res.length) + res
    }

    private fun getRatio(progress: ProgressState): String {
        val m = progress.maxValue.toString()
        val c = progress.currentValue.toString()
        // Pads the current value to the width of the max, so 42 of 1000 gives "  42/1000".
        return repeat(' ', m.length - c.length) + c + '/' + m
    }

    // ANSI escape sequences (ESC ... 'm') take no display width
    private fun getLength(s: String): Int {
        var displayWidth = 0
        var canAdd = true
        for (element in s.toCharArray()) {
            if (element == '\u001b') {
                canAdd = false
            } else if (element == 'm' && !canAdd) {
                canAdd = true
            } else if (canAdd) {
                displayWidth++
            }
        }
        return displayWidth
    }

    private fun getProgressIntegralPartNum(progress: ProgressState, middleLength: Int): Int {
        return (progress.normalizedProgress * middleLength).toInt()
    }

    private fun getProgressFractionalPartNum(progress: ProgressState, middleLength: Int): Int {
        return (progress.normalizedProgress * middleLength)
            .let { (it - Math.floor(it)) * style.fractionSymbols.length }
            .let { Math.floor(it) }.toInt()
    }

    private fun repeat(c: Char, count: Int): String {
        return if (count <= 0) {
            ""
        } else CharArray(count).apply { fill(c) }.concatToString()
    }

    private fun formatDuration(duration: Duration): String {
        val seconds = duration.getSeconds()
        // Hours do not wrap at 24, and 3725 s gives "1:02:05".
        return String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
    }
}
