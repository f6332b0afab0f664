/*
 * Reads settings from an XML file of config elements with key and value attributes, and builds
 * task settings from them. The file is parsed once into a cached map. The property initializers
 * below already read that map, so the parse runs during construction, and a missing file or a
 * missing required key makes the constructor throw. Typed getters go through getObjConfigValue for
 * lookup and conversion. addOrUpdateValue reparses and rewrites the file itself and does not use
 * the cache.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package kd.bos.olap.autoProxys

import com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl
import com.sun.org.apache.xerces.internal.parsers.DOMParser
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kd.bos.olapServer2.common.Paths
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Text
import org.xml.sax.InputSource

class ConfigManager(private val xmlFilePath: String) {
    /**
     * Cache filled by getConfMap. It is declared before the initializers that read it, so its null
     * default is set before they run and is not reset to null afterwards.
     */
    private var _confMap: HashMap<String, String>? = null

    private var _comparisonTaskConfig: ComparisonTaskConfig? = null

    private var _synchronizationTaskConfig: SynchronizationTaskConfig? = null

    private val serverIP1 = getStringConfigValue("serverIP1")
    private val serverIP2 = getStringConfigValue("serverIP2")
    /**
     * Unlike the other settings, a missing username or password gives null inside the pair rather
     * than an exception.
     */
    val user = Pair(getConfMap()["username"], getConfMap()["password"])
    /**
     * String.toBoolean is true only for "true" in any letter case, so any other text gives false
     * instead of an error.
     */
    val executeComparisonTask = getBoolConfigValue("executeComparisonTask")
    /**
     * Built on first read and kept afterwards. Reading it while executeComparisonTask is false
     * throws a RuntimeException with no message, so callers check the flag first, as toString
     * does.
     */
    val comparisonTaskConfig: ComparisonTaskConfig
        get() {
            return if (_comparisonTaskConfig !== null) {
                _comparisonTaskConfig!!
            } else if (executeComparisonTask) {
                _comparisonTaskConfig = ComparisonTaskConfig(
                    serverIP1, serverIP2, getIntConfigValue("comparisonHour"), getIntConfigValue("comparisonMinute"), getIntConfigValue("comparisonSecond"),
                    getLongConfigValue("comparisonTaskInterval"), getIntConfigValue("comparisonNumber"), getIntConfigValue("comparisonInterval")
                )
                _comparisonTaskConfig!!
            } else {
                throw RuntimeException()
            }
        }

    /**
     * Built once from the two server addresses plus fixed arguments that are not read from the
     * file.
     */
    val synchronizationTaskConfig: SynchronizationTaskConfig
        get() {
            return if (_synchronizationTaskConfig !== null)
                _synchronizationTaskConfig!!
            else {
                _synchronizationTaskConfig = SynchronizationTaskConfig(serverIP1, serverIP2, -1, 0, 0, 300L)
                _synchronizationTaskConfig!!
            }
        }

    /**
     * Any exception from `transform` is reported with the numeric-type message, whichever key was
     * being read.
     */
    private fun getObjConfigValue(key: String, transform: (String) -> Any): Any {
        // A missing key fails here with a message naming the key, while an empty value still
        // reaches transform.
        val value = getConfMap()[key] ?: throw RuntimeException("$key 未在配置文件配置")
        try {
            return transform(value)
        } catch (ex: Exception) {
            throw RuntimeException("$key 应配置为数值类型")
        }
    }

    private fun getStringConfigValue(key: String) = getObjConfigValue(key) { it } as String
    private fun getBoolConfigValue(key: String) = getObjConfigValue(key) { it.toBoolean() } as Boolean
    private fun getIntConfigValue(key: String) = getObjConfigValue(key) { it.toInt() } as Int
    private fun getLongConfigValue(key: String) = getObjConfigValue(key) { it.toLong() } as Long

    /**
     * Each config element anywhere under the root with a non-empty key attribute becomes an entry.
     * For a duplicate key the later element in document order wins, and a missing value attribute
     * is stored as an empty string, which DOM getAttribute returns for absent attributes.
     */
    private fun getConfMap(): HashMap<String, String> {
        if (_confMap != null) {
            return _confMap!!
        }

        val confMap = HashMap<String, String>()

        val xmlFile = Paths.toFile(xmlFilePath)
        if (!xmlFile.exists()) {
            throw RuntimeException("$xmlFilePath not found!")
        }

        Paths.createInputStream(xmlFilePath).use { input ->
            val parser = DOMParser()
            // These three features stop the parser from fetching external entities or an external
            // DTD named in the file.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false)
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            parser.parse(InputSource(input))
            val doc = parser.document
            val root = doc.documentElement
            val nodeList = root.getElementsByTagName("config")
            for (i in 0 until nodeList.length) {
                val ele = nodeList.item(i) as Element
                if (ele.getAttribute("key") != "") {
                    confMap[ele.getAttribute("key")] = ele.getAttribute("value")
                }
            }
        }

        _confMap = confMap
        return confMap
    }

    /**
     * Looks the key up in the file as it is now, not in the cache, so this instance's cached map
     * and already-read properties keep their old values. Only the first matching element is
     * changed. With no match, a new config element is appended at the end of the root, surrounded
     * by a tab and a newline, and an empty key never matches, so it is always appended.
     */
    fun addOrUpdateValue(key: String, value: String) {
        val xmlFile = Paths.toFile(xmlFilePath)
        if (!xmlFile.exists()) throw RuntimeException("$xmlFilePath not found!")
        var isExist = false

        Paths.createInputStream(xmlFilePath).use { input ->
            val parser = DOMParser()
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false)
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            parser.parse(InputSource(input))
            val doc = parser.document
            val root = doc.documentElement
            val nodeList = root.getElementsByTagName("config")
            for (i in 0 until nodeList.length) {
                val ele = nodeList.item(i) as Element
                val configKey = ele.getAttribute("key")
                if (configKey != "" && configKey == key) {
                    ele.setAttribute("value", value)
                    isExist = true
                    break
                }
            }
            if (!isExist) {
                val tabLine: Text = doc.createTextNode("\t")
                root.appendChild(tabLine)

                val newParam: Element = doc.createElement("config")
                newParam.setAttribute("key", key)
                newParam.setAttribute("value", value)
                root.appendChild(newParam)

                val newLine = doc.createTextNode("\n")
                root.appendChild(newLine)
            }

            save(doc)
        }

    }

    private fun save(document: Document) {
        val transformerFactoryImpl = TransformerFactoryImpl()
        val transformer = transformerFactoryImpl.newTransformer()
        transformer.transform(DOMSource(document), StreamResult(xmlFilePath))
    }

    override fun toString(): String {
        val strBuilder = StringBuilder()
        // Comparison settings are added only when enabled, because their getter throws otherwise.
        strBuilder.append("\n" + synchronizationTaskConfig)
        if (executeComparisonTask) {
            strBuilder.append("\n" + comparisonTaskConfig)
        }
        return strBuilder.toString()
    }
}
