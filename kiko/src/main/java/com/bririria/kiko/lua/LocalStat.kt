package com.bririria.kiko.lua

/** `local a, b = exprs` — each new binding goes in its slot (boxed if captured). */
internal class LocalStat(
    line: Int,
    private val vars: Array<LocalVar>,
    private val exprs: Array<Expr>,
) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        // Fast path for a single name and a single expression, which skips building the value
        // list.
        if (vars.size == 1 && exprs.size == 1) {
            set(f, vars[0], exprs[0].eval(f))
            return null
        }
        val values = evalList(f, exprs)
        // Missing values become nil through getOrNull, and any extra values are dropped.
        for (i in vars.indices) set(f, vars[i], values.getOrNull(i))
        return null
    }

    private fun set(
        f: Frame,
        v: LocalVar,
        value: Any?,
    ) {
        f.slots[v.slot] = if (v.captured) Cell(value) else value
    }
}
