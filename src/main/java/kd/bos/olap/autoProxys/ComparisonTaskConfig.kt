/*
 * Holds the two servers, start time, interval and repeat settings of the comparison task.
 */
package kd.bos.olap.autoProxys

data class ComparisonTaskConfig(
    val serverIP1: String,
    val serverIP2: String,
    val comparisonHour: Int,
    val comparisonMinute: Int,
    val comparisonSecond: Int,
    val comparisonTaskInterval: Long,
    val comparisonNumber: Int,
    val comparisonInterval: Int,
)
