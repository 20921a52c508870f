/*
 * Wraps evaluated return values in a ReturnSignal for callers to propagate.
 */
package com.bririria.kiko.lua

class ReturnStat(line: Int, private val exprs: Array<Expr>) : Stat(line) {
    override suspend fun exec(f: Frame): Any? = ReturnSignal(evalList(f, exprs))
}
