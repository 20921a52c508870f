package com.bririria.kiko.lua

/** {@code ...} — the current function's extra arguments. */
class VarargExpr : Expr() {
    override fun isMulti(): Boolean = true
    /**
     * A single-value context keeps only the first extra argument; none gives nil.
     */
    override suspend fun eval(f: Frame): Any? = f.varargs.firstOrNull()
    override suspend fun evalMulti(f: Frame): List<Any?> = f.varargs
}
