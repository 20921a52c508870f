/*
 * Lua `and`: yields the left value if it is nil or false, otherwise evaluates the right.
 */
package com.bririria.kiko.lua

internal class AndExpr(private val a: Expr, private val b: Expr) : Expr() {
    override suspend fun eval(f: Frame): Any? {
        val x = a.eval(f)
        // Only nil and false short-circuit.
        return if (x == null || x == false) x else b.eval(f)
    }
}
