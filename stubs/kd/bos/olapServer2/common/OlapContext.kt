// Stand-in for the OLAP server library (kd.bos.olapServer2), which no registry serves: a stack of
// contexts that the callers push around a piece of work.
package kd.bos.olapServer2.common

object OlapContext {
    private val contexts = ArrayList<Any>()

    fun push(context: Any) {
        contexts.add(context)
    }

    fun pop(context: Any) {
        contexts.remove(context)
    }

    internal val current: Any?
        get() = contexts.lastOrNull()
}
