/*
 * Callable Lua value: subclasses map an argument list to a result list, suspending.
 */
package com.bririria.kiko.lua

public abstract class LuaFunction {
    public abstract suspend fun call(
        interp: Interpreter,
        args: List<Any?>,
    ): List<Any?>

    override fun toString(): String = "function"
}
