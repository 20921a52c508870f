/*
 * Implements ipairs by returning the shared inext function, the table and start value 0 for a
 * generic for loop.
 */
package com.bririria.kiko.runtime

import com.bririria.kiko.lua.Interpreter
import com.bririria.kiko.lua.LuaError
import com.bririria.kiko.lua.LuaTable
import com.bririria.kiko.lua.NativeFunction

// `ipairs(t)` returns `inext, t, 0`; a nil argument yields the empty iterator.
internal class ApiTableIpairs(private val inext: NativeFunction) : FunctionN {
    override suspend fun invoke(args: List<Any?>): List<Any?> {
        // A nil argument gives a terminating iterator instead of an error, while any other
        // non-table value raises on the next line.
        val t = args.getOrNull(0) ?: return listOf<Any?>(Api.EMPTY_ITERATOR, null, null)
        if (t !is LuaTable) throw LuaError("bad argument #1 to 'ipairs' (table expected, got ${Interpreter.typeName(t)})")
        return listOf<Any?>(inext, t, 0)
    }
}
