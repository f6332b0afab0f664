package kd.bos.olap.repairTools

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** Standard output and standard error of one run. */
class Output(val out: String, val err: String)

/** Runs the program as a user does: its arguments, and the answers typed on standard input. */
fun runTools(vararg args: String, input: String = ""): Output {
    val out = ByteArrayOutputStream()
    val err = ByteArrayOutputStream()
    val stdin = System.`in`
    val stdout = System.out
    val stderr = System.err
    System.setIn(ByteArrayInputStream(input.toByteArray()))
    System.setOut(PrintStream(out, true, "UTF-8"))
    System.setErr(PrintStream(err, true, "UTF-8"))
    try {
        OlapServerToolsMain.main(arrayOf(*args))
    } finally {
        System.setIn(stdin)
        System.setOut(stdout)
        System.setErr(stderr)
    }
    return Output(out.toString("UTF-8"), err.toString("UTF-8"))
}

const val metadataCommand =
    """{"type":"metadata.v1","cubeName":"sales","dimensions":[{"objectId":5,"name":"Year","members":["2024","2025"]},{"objectId":8,"name":"City","members":["Beijing","Shanghai"]}]}"""
const val saveCommand = """{"type":"save.v1","cubeName":"sales"}"""

/** A transaction log of three commands: metadata, a save of two cells, a computing. */
val salesLog = """
    |$metadataCommand
    |$saveCommand
    |2024,Beijing,100
    |2025,Shanghai,200
    |
    |{"type":"computing.v1","cubeName":"sales","script":"Year.2025 = Year.2024"}
    |""".trimMargin()

/** Builds the cube through the tools' own CubeRebuild, from a log written beside the database folder. */
fun buildCube(databaseFolder: File, cubeName: String, log: String = salesLog) {
    val logFile = File(databaseFolder.parentFile.also { it.mkdirs() }, "$cubeName-transaction.log")
    logFile.writeText(log)
    CubeRebuild(databaseFolder.path, cubeName).use { it.rebuildCubeByLog(logFile, printCount = 100) }
}
