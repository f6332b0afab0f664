/*
 * Holds the strings and characters that describe how a progress bar is drawn, and offers four
 * ready-made presets in the companion object. The presets differ in their brackets, fill and empty
 * characters and partial-cell symbols, and in whether they carry ANSI color escape codes.
 */
package kd.bos.olap.progressBar

class ProgressStyle(
    val refreshPrompt: String,
    val leftBracket: String,
    val delimitingSequence: String,
    val rightBracket: String,
    val block: Char,
    val space: Char,
    val fractionSymbols: String,
    val rightSideFractionSymbol: Char,
) {
    /**
     * Every preset uses a carriage return as refreshPrompt, which moves the terminal cursor back
     * to the start of the current line. The colorful presets end their right bracket with the ANSI
     * reset code.
     */
    companion object {

        val COLORFUL_UNICODE_BLOCK = ProgressStyle(
            "\r",
            "\u001b[33m│",
            "",
            "│\u001b[0m",
            '█',
            ' ',
            " ▏▎▍▌▋▊▉",
            ' '
        )

        val COLORFUL_UNICODE_BAR = ProgressStyle(
            "\r",
            "\u001b[33m",
            "\u001b[90m",
            "\u001b[0m",
            '━',
            '━',
            " ╸",
            '╺'
        )

        val UNICODE_BLOCK = ProgressStyle(
            "\r",
            "|",
            "",
            "|",
            '█',
            ' ',
            " ▏▎▍▌▋▊▉",
            ' '
        )

        val ASCII = ProgressStyle(
            "\r",
            "[",
            "",
            "]",
            '=',
            ' ',
            ">",
            ' '
        )
    }
}
