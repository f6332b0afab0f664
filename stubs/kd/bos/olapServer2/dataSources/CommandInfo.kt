// Stand-in for the OLAP server library (kd.bos.olapServer2), which no registry serves: the commands,
// read from and written to JSON with a `type` field.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = MetadataCommandInfo::class, name = "metadata.v1"),
    JsonSubTypes.Type(value = ComputingCommandInfo::class, name = "computing.v1"),
    JsonSubTypes.Type(value = SaveCommandInfo::class, name = "save.v1"),
    JsonSubTypes.Type(value = BackupCommandInfo::class, name = "backup.v1"),
    JsonSubTypes.Type(value = RecoveryCommandInfo::class, name = "recovery.v1"),
)
@JsonInclude(JsonInclude.Include.NON_NULL)
abstract class CommandInfo {
    var cubeName: String? = null
}

data class Dimension(val objectId: Int, val name: String, val members: List<String>)

class MetadataCommandInfo : CommandInfo() {
    var dimensions: List<Dimension> = emptyList()
}

class ComputingCommandInfo : CommandInfo() {
    var script: String = ""
}

/** Its cells are handed to the server apart from the command. */
class SaveCommandInfo : CommandInfo()

/** `{"type":"direct.v1"}`: the stream is handed in directly. */
class BackupCommandInfo : CommandInfo() {
    var target: Map<String, String>? = null
}

class RecoveryCommandInfo : CommandInfo() {
    var source: Map<String, String>? = null
}
