package com.bririria.kiko.lua

/**
 * `for <vars> in <exprs> do <block> end`.
 *
 * Calls the iterator as `f(state, control)`; the loop ends when its first result
 * is `nil`. Each pass starts with [Interpreter.backEdge]. A [LuaFunction] iterator
 * is called directly; any other value goes through [Interpreter.call].
 */
class GenForStat(
    line: Int,
    private val vars: Array<LocalVar>,
    private val exprs: Array<Expr>,
    private val block: Block,
) : Stat(line) {

    override suspend fun exec(f: Frame): Any? {
        val interp = f.interp
        val init = evalList(f, exprs)
        val iter = init.getOrNull(0)
        val state = init.getOrNull(1)
        var control = init.getOrNull(2)
        while (true) {
            interp.backEdge()
            val list = if (iter is LuaFunction) {
                iter.call(interp, listOf(state, control))
            } else {
                interp.call(iter, listOf(state, control))
            }
            // A nil first result ends the loop and is never stored in control or the loop
            // variables.
            val first = list.firstOrNull() ?: break
            control = first
            for ((i, v) in vars.withIndex()) {
                val value = list.getOrNull(i)
                // Captured variables get a fresh Cell each pass, so closures made in one iteration
                // keep that iteration's value.
                f.slots[v.slot] = if (v.captured) Cell(value) else value
            }
            val signal = block.exec(f)
            // A null signal means the body finished normally; any other signal except break
            // propagates to the enclosing code.
            when (signal) {
                null -> {}
                is BreakSignal -> break
                else -> return signal
            }
        }
        return null
    }
}
