// Stand-in for the OLAP server library (kd.bos.olapServer2), which no registry serves: plain file helpers.
package kd.bos.olapServer2.common

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path

object Paths {
    fun get(first: String, vararg more: String): Path = java.nio.file.Paths.get(first, *more)

    fun toFile(first: String, vararg more: String): File = get(first, *more).toFile()

    fun createInputStream(path: String): InputStream = FileInputStream(path)

    fun createInputStream(file: File): InputStream = FileInputStream(file)

    fun createOutputStream(file: File): OutputStream = FileOutputStream(file)
}
