package com.bririria.kiko.lua

/** `local function f ...` — slot must be assigned before the body closes over it. */
internal class LocalFunctionStat(
    line: Int,
    private val local: LocalVar,
    private val fn: FunctionExpr,
) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        if (local.captured) {
            // The cell goes into the slot before the body is evaluated, so the closure captures
            // this cell and can call itself recursively.
            val cell = Cell(null)
            f.slots[local.slot] = cell
            cell.v = fn.eval(f)
        } else {
            f.slots[local.slot] = fn.eval(f)
        }
        return null
    }
}
