// Stand-in for the OLAP server library (kd.bos.olapServer2), which no registry serves: compares the
// members each dimension declares (the virtual bitmap) with those its cells use (the actual bitmap).
package kd.bos.olapServer2.tools

import java.io.File
import kd.bos.olapServer2.server.CubeFolder

object BitMapCheckTool {
    fun checkBitMap(databasePath: String) {
        val folders = File(databasePath).listFiles() ?: throw RuntimeException("$databasePath is not a folder")
        for (folder in folders.filter { it.isDirectory }.sortedBy { it.name }) {
            val cube = CubeFolder(folder)
            val dimensions = cube.readMetadata() ?: continue
            if (!cube.dataFile.exists()) continue
            val keys = cube.readCells().keys.map { it.split(',') }
            var agree = true
            dimensions.forEachIndexed { i, dimension ->
                val used = keys.mapNotNull { it.getOrNull(i) }.toSet()
                val undeclared = used - dimension.members.toSet()
                val unused = dimension.members.toSet() - used
                if (undeclared.isNotEmpty()) println("${folder.name} ${dimension.name}: used but not declared: $undeclared")
                if (unused.isNotEmpty()) println("${folder.name} ${dimension.name}: declared but unused: $unused")
                agree = agree && undeclared.isEmpty() && unused.isEmpty()
            }
            if (agree) println("${folder.name}: the virtual and actual bitmaps agree")
        }
    }
}
