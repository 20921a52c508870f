/*
 * Reads and assigns one named global variable in the interpreter's globals table.
 */
package com.bririria.kiko.lua

class GlobalExpr(private val name: String) : Expr(), Assignable {

    override suspend fun eval(f: Frame): Any? {
        val g = f.interp.globals
        // Without a metatable, raw access gives the same result and skips the interpreter's index
        // path.
        return if (g.metatable == null) g.rawget(name) else f.interp.index(g, name)
    }

    override suspend fun assign(f: Frame, value: Any?) {
        val g = f.interp.globals
        if (g.metatable == null) g.rawset(name, value) else f.interp.setIndex(g, name, value)
    }

    override fun describe() = "global '$name'"
}
