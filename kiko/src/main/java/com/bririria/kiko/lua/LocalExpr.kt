/*
 * Reads and writes a local variable's frame slot; when the variable is captured, the slot holds a
 * Cell, and both eval and assign go through its v field instead.
 */
package com.bririria.kiko.lua

class LocalExpr(private val local: LocalVar) : Expr(), Assignable {
    // Boxed locals: slots hold a Cell while captured
    override suspend fun eval(f: Frame): Any? = if (local.captured) (f.slots[local.slot] as Cell).v else f.slots[local.slot]

    override suspend fun assign(f: Frame, value: Any?) {
        if (local.captured) {
            (f.slots[local.slot] as Cell).v = value
        } else {
            f.slots[local.slot] = value
        }
    }

    override fun describe() = "local '${local.name}'"
}
