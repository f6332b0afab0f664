package kd.bos.olap.repairTools

/**
 * Splits the arguments into `name=value` arguments and the plain ones, which are the chosen
 * function's parameters in their order.
 */
class CommandLineParser(args: Array<String>) {
    private val namedArgs = HashMap<String, String>()
    private val functionParameters = ArrayList<String>()

    init {
        val namedArg = Regex("(\\w+)=(.*)")
        for (arg in args) {
            val match = namedArg.matchEntire(arg)
            if (match != null) {
                namedArgs[match.groupValues[1]] = match.groupValues[2]
            } else {
                functionParameters.add(arg)
            }
        }
    }

    fun getArg(name: String): String? = namedArgs[name]

    fun getFunctionParameter(index: Int): String {
        if (index >= functionParameters.size) {
            throw RuntimeException("缺少参数：第 ${index + 1} 个功能参数（位置 $index）未输入")
        }
        return functionParameters[index]
    }
}
