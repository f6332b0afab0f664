/*
 * Shares one Jackson mapper, with the Kotlin module registered, for reading and writing JSON.
 */
package kd.bos.olap.repairTools

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

object JsonHelper {
    val mapper: ObjectMapper = jacksonObjectMapper()
}
