package com.bririria.kiko.lua

/** Evaluates to the globals table itself. */
class GlobalsExpr : Expr() {
    override suspend fun eval(f: Frame): Any? = f.interp.globals
}
