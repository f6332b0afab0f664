/*
 * Prints each frame after a carriage return so it overwrites the previous one on the same line.
 */
package kd.bos.olap.progressBar

import java.io.PrintStream

class ProgressPrinter(val out: PrintStream) : AutoCloseable {
    private val carriageReturn = "\r"
    fun print(str: String) {
        out.print(carriageReturn + str)
    }

    override fun close() {
        out.println()
        out.flush()
    }

}
