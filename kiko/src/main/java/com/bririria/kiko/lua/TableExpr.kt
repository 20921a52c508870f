/*
 * Builds a Lua table constructor: keyed entries use their evaluated key, and positional entries
 * fill integer slots from 1 in order.
 */
package com.bririria.kiko.lua

class TableExpr(private val items: Array<TableItem>) : Expr() {
    override suspend fun eval(f: Frame): Any {
        val t = LuaTable(items.count { it.key == null })
        var n = 1
        for ((i, item) in items.withIndex()) {
            val k = item.key
            when {
                k != null -> {
                    t.rawset(k.eval(f) ?: throw LuaError("table index is nil"), item.value.eval(f))
                }

                // Only a multi-valued final entry expands: {1, f()} with f giving 2 and 3 fills
                // slots 1 to 3.
                i == items.size - 1 && item.value.isMulti() -> {
                    val vals = item.value.evalMulti(f)
                    f.interp.charge(32L * vals.size)
                    for (v in vals) t.rawsetInt(n++, v)
                }

                else -> t.rawsetInt(n++, item.value.eval(f))
            }
        }
        return t
    }
}
