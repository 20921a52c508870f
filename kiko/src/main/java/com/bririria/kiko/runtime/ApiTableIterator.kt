package com.bririria.kiko.runtime

import com.bririria.kiko.lua.LuaTable

// The stateful iterator returned by `pairs(t)`. Keys are snapshot at
// construct time, so deleting the yielded key or later keys mid-walk is safe;
// a key still produced is read live at yield time, so a value changed mid-walk
// is seen and a nil assignment means it is never produced.
internal class ApiTableIterator(
    private val keys: Array<Any?>,
    private val t: LuaTable,
    private val api: Api,
) : FunctionN {
    private var i = 0

    override suspend fun invoke(args: List<Any?>): List<Any?> {
        while (i < keys.size) {
            // The index advances before the nil check, so a key removed mid-walk is skipped
            // permanently.
            val k = keys[i++]
            val v = t.rawget(k)
            // A nil value ends no walk; the loop moves on to the next snapshot key.
            if (v != null) return listOf<Any?>(k, v)
        }
        return api.one(null)
    }
}
