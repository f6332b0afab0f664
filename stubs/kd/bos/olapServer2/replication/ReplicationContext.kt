// Stand-in for the OLAP server library (kd.bos.olapServer2), which no registry serves.
package kd.bos.olapServer2.replication

class ReplicationContext(val lsn: Long, val source: String)
