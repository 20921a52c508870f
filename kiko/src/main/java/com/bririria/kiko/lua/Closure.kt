/*
 * Calls a compiled Lua function. It fills a fresh slot array from the arguments, puts extra
 * arguments in varargs, and runs the body in a new Frame. It returns the ReturnSignal's values, or
 * NONE.
 */
package com.bririria.kiko.lua

/** A Lua function: a [FunctionProto] with the cells of the variables it captured. */
class Closure(
    val proto: FunctionProto,
    private val upvals: Array<Cell>,
) : LuaFunction() {
    override suspend fun call(interp: Interpreter, args: List<Any?>): List<Any?> {
        val slots = arrayOfNulls<Any?>(proto.numSlots)
        val params = proto.params
        for (i in params.indices) {
            val v = args.getOrNull(i)
            // A missing argument becomes nil; a captured parameter gets its own Cell, which inner
            // closures share.
            slots[params[i].slot] = if (params[i].captured) Cell(v) else v
        }
        val varargs = if (proto.isVararg && args.size > params.size) args.subList(params.size, args.size) else NONE
        interp.depth++
        try {
            // depth stays raised for the whole body; on a LuaError the function's name is added to
            // the trace before the error is rethrown.
            return (proto.body.exec(Frame(interp, slots, upvals, varargs)) as? ReturnSignal)?.values ?: NONE
        } catch (e: LuaError) {
            (e.trace as? MutableList<String>)?.add("function '${proto.name}'")
            throw e
        } finally {
            interp.depth--
        }
    }
}
