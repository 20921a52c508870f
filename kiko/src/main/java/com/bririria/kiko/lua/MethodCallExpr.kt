package com.bririria.kiko.lua

/** `obj:method(args)` — evaluates `obj` once, looks `method` up on it, and prepends `obj` as the
 *  implicit first argument. */
class MethodCallExpr(
    private val obj: Expr,
    private val method: String,
    private val args: Array<Expr>,
) : Expr() {
    override fun isMulti(): Boolean = true

    override suspend fun eval(f: Frame): Any? = evalMulti(f).firstOrNull()

    override suspend fun evalMulti(f: Frame): List<Any?> {
        // Evaluated exactly once, so side effects in the receiver expression run once and the same
        // value becomes both lookup target and first argument.
        val self = obj.eval(f)
        val fn = if (self is LuaTable) {
            // Raw lookup first; only fall back to the full index path when the table has a metatable.
            self.rawget(method) ?: if (self.metatable != null) f.interp.index(self, method) else null
        } else {
            f.interp.index(self, method, obj)
        }
        // Capacity counts the implicit self plus each written argument; trailing multi-value
        // arguments may still grow the list.
        val argv = ArrayList<Any?>(args.size + 1)
        argv.add(self)
        appendList(f, args, argv)
        return if (fn is LuaFunction)
            fn.call(f.interp, argv)
        else
            f.interp.call(fn, argv, null, "method '$method'")
    }
}
