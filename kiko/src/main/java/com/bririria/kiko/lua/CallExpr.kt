package com.bririria.kiko.lua

/** A bare function call used as an expression (value = first result). */
internal class CallExpr(
    private val fn: Expr,
    private val args: Array<Expr>,
) : Expr() {
    override fun isMulti(): Boolean = true

    override suspend fun eval(f: Frame): Any? = evalMulti(f).firstOrNull()

    override suspend fun evalMulti(f: Frame): List<Any?> {
        val callee = fn.eval(f)
        val argv = evalList(f, args)
        // Callees that are not a LuaFunction go through interp.call, which also gets the callee
        // expression for error messages.
        return if (callee is LuaFunction) callee.call(f.interp, argv) else f.interp.call(callee, argv, fn)
    }
}
