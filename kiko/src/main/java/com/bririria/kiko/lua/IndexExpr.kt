/*
 * Reads and writes obj[key], using raw table access when the table has no metatable that could
 * change the outcome.
 */
package com.bririria.kiko.lua

class IndexExpr(private val obj: Expr, private val key: Expr) : Expr(), Assignable {

    override suspend fun eval(f: Frame): Any? {
        val o = obj.eval(f)
        val k = key.eval(f)
        if (o is LuaTable) {
            val v = o.rawget(k)
            // Only a nil found on a table with a metatable falls through to the interpreter's
            // index.
            if (v != null || o.metatable == null) return v
        }
        return f.interp.index(o, k, obj)
    }

    override suspend fun assign(f: Frame, value: Any?) {
        val o = obj.eval(f)
        val k = key.eval(f)
        if (o is LuaTable && o.metatable == null) {
            o.rawset(k, value)
            return
        }
        f.interp.setIndex(o, k, value, obj)
    }

    /**
     * Named only for constant string keys; null otherwise.
     */
    override fun describe(): String? = (key as? ConstExpr)?.value?.let { k ->
        if (k is String) "field '$k'" else null
    }
}
