/*
 * Runnable that reprints the rendered bar only when the current value has risen since the last
 * print, and closes the printer once the state is no longer alive.
 */
package kd.bos.olap.progressBar

internal class ProgressAction(
    private val progress: ProgressState, private val renderer: ProgressRenderer, private val printer: ProgressPrinter
) : Runnable {
    private var last = progress.startValue
    private fun refresh() {
        if (progress.currentValue > last) {
            printer.print(renderer.render(progress))
            last = progress.currentValue
        }
    }

    override fun run() {
        refresh()
        if (!progress.alive) {
            printer.close()
        }
    }

}
