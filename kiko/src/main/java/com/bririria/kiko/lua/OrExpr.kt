package com.bririria.kiko.lua

/** `or` — short-circuits; yields a or b. */
class OrExpr(private val a: Expr, private val b: Expr) : Expr() {
    override suspend fun eval(f: Frame): Any? {
        val x = a.eval(f)
        // Only nil and false are falsy; zero and empty strings return x.
        return if (x != null && x != false) x else b.eval(f)
    }
}
