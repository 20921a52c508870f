/*
 * Runs a numeric for loop: start, limit and step are each evaluated once through forNumber, then
 * the counter moves by step until it passes the limit, storing each value in the loop variable's
 * slot before running the body.
 */
package com.bririria.kiko.lua

/** Numeric for: `for v = start, limit, step do` */
class NumForStat(
    line: Int,
    private val local: LocalVar,
    private val start: Expr,
    private val limit: Expr,
    private val step: Expr?,
    private val block: Block,
) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        val interp = f.interp
        val a = interp.forNumber(start.eval(f), "initial")
        val b = interp.forNumber(limit.eval(f), "limit")
        // Default step when none is given, in the same units that forNumber returns.
        val s = if (step == null) 65536 else interp.forNumber(step.eval(f), "step")
        if (s == 0) throw LuaError("'for' step is zero")
        var i: Long = a.toLong()
        val lim: Long = b.toLong()
        val step = s.toLong()
        // The sign of step picks the test, so start 3, limit 1, step -1 runs 3, 2, 1.
        while (if (step > 0) i <= lim else i >= lim) {
            interp.backEdge()
            // A captured variable gets a fresh Cell on each pass, so closures keep their own
            // iteration's value.
            f.slots[local.slot] = if (local.captured) Cell(i.toInt()) else i.toInt()
            when (val sig = block.exec(f)) {
                // Break ends only this loop; any other signal propagates outward.
                BreakSignal -> return null
                null -> {}
                else -> return sig
            }
            i += step
        }
        return null
    }
}
