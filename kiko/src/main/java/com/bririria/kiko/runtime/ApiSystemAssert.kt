package com.bririria.kiko.runtime

import com.bririria.kiko.lua.Interpreter
import com.bririria.kiko.lua.LuaError

// `assert(condition[, message])` throws a LuaError carrying the message (or
// "assertion failed!") when the condition is falsy; otherwise it returns its arguments.
internal class ApiSystemAssert : FunctionN {
    override suspend fun invoke(args: List<Any?>): List<Any?> {
        if (!Interpreter.truthy(args.getOrNull(0))) {
            // A non-nil message of any type is thrown as-is, not only strings.
            val message = args.getOrNull(1) ?: "assertion failed!"
            throw LuaError(message)
        }
        // Returns every argument unchanged, the condition included.
        return args
    }
}
