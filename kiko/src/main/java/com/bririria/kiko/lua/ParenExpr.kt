package com.bririria.kiko.lua

/** `(x)` — truncates a multi-value expression to exactly one value. */
class ParenExpr(private val inner: Expr) : Expr() {
    /**
     * Calling eval rather than evalMulti keeps just the first value; extra results are dropped.
     */
    override suspend fun eval(f: Frame): Any? = inner.eval(f)
}
