package com.bririria.kiko.lua

/** The parser's scope for one function: its locals, slots and upvalues. */
class FuncState(val parent: FuncState?, private val name: String) {
    var isVararg = false
    val params = ArrayList<LocalVar>()

    /** Locals in scope, innermost last. */
    val actives = ArrayList<LocalVar>()
    /**
     * Scopes reset this on exit so sibling blocks reuse slots, while maxSlots keeps the high-water
     * mark that sizes the frame.
     */
    var freeSlot = 0
    private var maxSlots = 0
    private val upvals = ArrayList<UpvalDesc>()

    /** A new local in the next free slot. */
    fun declare(name: String): LocalVar {
        val v = LocalVar(name, freeSlot++)
        maxSlots = maxOf(maxSlots, freeSlot)
        actives += v
        return v
    }

    /**
     * The search starts from the innermost declaration, so inner locals shadow outer ones.
     */
    fun findLocal(name: String): LocalVar? = actives.lastOrNull { it.name == name }

    /** The index of the upvalue for [name], resolved through the enclosing functions; null for a global. */
    fun findUpval(name: String): Int? {
        val known = upvals.indexOfFirst { it.name == name }
        if (known >= 0) return known
        val outer = parent ?: return null
        val local = outer.findLocal(name)
        if (local != null) {
            // Marking the local as captured makes its slot hold a Cell, which the closure then
            // shares.
            local.captured = true
            // A fromUpval of -1 is unused because fromLocal is set.
            upvals += UpvalDesc(name, local, -1)
        } else {
            // The enclosing function first gets its own upvalue, so every level forwards the cell.
            // A name found at no level is a global.
            upvals += UpvalDesc(name, null, outer.findUpval(name) ?: return null)
        }
        return upvals.size - 1
    }

    fun finish(body: Block, line: Int): FunctionProto =
        FunctionProto(name, params.toTypedArray(), isVararg, upvals.toTypedArray(), body, maxSlots, line)
}
