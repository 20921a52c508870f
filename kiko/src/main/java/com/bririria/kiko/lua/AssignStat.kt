/*
 * Executes a Lua assignment statement, evaluating every right-hand value before any target is
 * assigned.
 */
package com.bririria.kiko.lua

internal class AssignStat(
    line: Int,
    private val targets: Array<Expr>,
    private val exprs: Array<Expr>,
) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        if (targets.size == 1 && exprs.size == 1) {
            (targets[0] as Assignable).assign(f, exprs[0].eval(f))
            return null
        }
        val vs = evalList(f, exprs)
        // Surplus values are ignored, and targets beyond the value list are assigned null (nil).
        for (i in targets.indices) (targets[i] as Assignable).assign(f, vs.getOrNull(i))
        return null
    }
}
