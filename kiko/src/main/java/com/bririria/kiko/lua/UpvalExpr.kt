package com.bririria.kiko.lua

/** Reference to an enclosing function's local captured by this closure. */
class UpvalExpr(private val index: Int, private val name: String) : Expr(), Assignable {
    /**
     * Reads go through the shared cell, so writes by the enclosing function or sibling closures
     * are seen.
     */
    override suspend fun eval(f: Frame): Any? = f.upvals[index].v
    override suspend fun assign(f: Frame, value: Any?) {
        // Writing the cell, not a copy, lets every closure sharing it see the new value.
        f.upvals[index].v = value
    }

    override fun describe() = "upvalue '" + name + "'"
}
