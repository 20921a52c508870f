/*
 * Evaluates a unary operator: logical not is computed here, Int negation and bitwise inversion
 * take fast paths, and everything else goes to interp.unary.
 */
package com.bririria.kiko.lua

class UnExpr(private val op: T, private val a: Expr) : Expr() {
    override suspend fun eval(f: Frame): Any? {
        val x = a.eval(f)
        return when (op) {
            // Only nil and false are falsy, so not 0 yields false.
            T.NOT -> x == null || x == false
            T.MINUS -> if (x is Int) -x else f.interp.unary(op, x, a)
            T.TILDE -> if (x is Int) x.inv() else f.interp.unary(op, x, a)
            else -> f.interp.unary(op, x, a)
        }
    }
}
