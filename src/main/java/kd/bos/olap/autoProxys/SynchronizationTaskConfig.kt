/*
 * Holds the two servers, start time and interval of the synchronization task.
 */
package kd.bos.olap.autoProxys

data class SynchronizationTaskConfig(
    val serverIP1: String,
    val serverIP2: String,
    val hour: Int,
    val minute: Int,
    val second: Int,
    val taskInterval: Long,
)
