package com.bririria.kiko.lua

/** `function ... end`: each evaluation makes a new [Closure] over the current frame's cells. */
class FunctionExpr(private val proto: FunctionProto) : Expr() {
    override suspend fun eval(f: Frame): Any? =
        Closure(proto, Array(proto.upvals.size) { i ->
            val desc = proto.upvals[i]
            val local = desc.fromLocal
            // A captured local's slot already holds a Cell, so the closure shares the variable
            // instead of copying its value.
            if (local != null) f.slots[local.slot] as Cell else f.upvals[desc.fromUpval]
        })
}
