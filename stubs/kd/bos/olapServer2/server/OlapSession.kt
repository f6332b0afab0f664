// Stand-in for the OLAP server library (kd.bos.olapServer2), which no registry serves.
package kd.bos.olapServer2.server

class OlapSession(val cubeName: String)
