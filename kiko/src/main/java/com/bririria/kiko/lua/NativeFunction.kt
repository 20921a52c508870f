package com.bririria.kiko.lua

/** Kotlin-implemented builtin: a suspending lambda over the argument list (see [LuaFunction]). */
class NativeFunction(
    private val name: String,
    private val body: suspend (List<Any?>) -> List<Any?>,
) : LuaFunction() {
    /**
     * The name is never used when calling; the body receives arguments exactly as passed, without
     * arity checks.
     */
    override suspend fun call(interp: Interpreter, args: List<Any?>): List<Any?> = body(args)
}
