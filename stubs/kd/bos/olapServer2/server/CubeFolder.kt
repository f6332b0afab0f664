// Stand-in for the OLAP server library (kd.bos.olapServer2), which no registry serves: the plain
// files in which the stand-in keeps one cube, `<database>/<cubeName>/`.
package kd.bos.olapServer2.server

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import java.io.RandomAccessFile
import kd.bos.olapServer2.dataSources.Dimension

internal val mapper = jacksonObjectMapper()

internal val commandLogName = Regex("commands_(\\d+)_(\\d+)\\.log")

internal class CubeFolder(val folder: File) {
    private val versionFile = File(folder, "cube.version")
    val dataFile = File(folder, "cube.data")
    private val jsonMetadataFile = File(folder, "cube.meta")
    // Every metadata version ever written, one JSON line each; the offset and length of the
    // current one; how many versions there are.
    private val metaB2 = File(folder, "cube.metaB2")
    private val metaE2 = File(folder, "cube.metaE2")
    private val metaH2 = File(folder, "cube.metaH2")

    /** The number of commands applied so far. */
    var version: Long
        get() = if (versionFile.exists()) versionFile.readText().trim().toLong() else 0
        set(value) = versionFile.writeText(value.toString())

    val hasMmfMetadata: Boolean
        get() = metaB2.exists() || metaE2.exists() || metaH2.exists()

    /** The current dimensions, from the MMF files where there are any, else from `cube.meta`. */
    fun readMetadata(): List<Dimension>? {
        if (hasMmfMetadata) {
            val (offset, length) = metaE2.readText().trim().split(' ').map { it.toLong() }
            val bytes = ByteArray(length.toInt())
            RandomAccessFile(metaB2, "r").use {
                it.seek(offset)
                it.readFully(bytes)
            }
            return mapper.readValue(bytes)
        }
        return if (jsonMetadataFile.exists()) mapper.readValue(jsonMetadataFile) else null
    }

    /** Appends the dimensions to the MMF files as their new current version. */
    fun appendMetadata(dimensions: List<Dimension>) {
        folder.mkdirs()
        val bytes = mapper.writeValueAsBytes(dimensions)
        val offset = if (metaB2.exists()) metaB2.length() else 0
        val count = if (metaH2.exists()) metaH2.readText().trim().toLong() else 0
        metaB2.appendBytes(bytes + '\n'.code.toByte())
        metaE2.writeText("$offset ${bytes.size}")
        metaH2.writeText((count + 1).toString())
    }

    fun deleteMmfMetadata() {
        listOf(metaB2, metaE2, metaH2).forEach { it.delete() }
    }

    fun writeJsonMetadata(dimensions: List<Dimension>) {
        mapper.writerWithDefaultPrettyPrinter().writeValue(jsonMetadataFile, dimensions)
    }

    /** The cell lines by their key: every field but the last, which is the value. */
    fun readCells(): LinkedHashMap<String, String> {
        val cells = LinkedHashMap<String, String>()
        if (dataFile.exists()) {
            dataFile.forEachLine { if (it.isNotEmpty()) cells[cellKey(it)] = it }
        }
        return cells
    }

    fun writeCells(lines: Collection<String>) {
        dataFile.writeText(lines.joinToString("") { it + "\n" })
    }

    fun cubeFiles(): List<File> = folder.listFiles()!!.filter { it.isFile && !commandLogName.matches(it.name) }

    companion object {
        fun cellKey(line: String) = line.substringBeforeLast(',')
    }
}
