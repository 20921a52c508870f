package com.bririria.kiko.lua

/** A literal value. */
class ConstExpr(val value: Any?) : Expr() {
    /**
     * The value is fixed at parse time, so evaluation has no side effects.
     */
    override suspend fun eval(f: Frame): Any? = value
}
