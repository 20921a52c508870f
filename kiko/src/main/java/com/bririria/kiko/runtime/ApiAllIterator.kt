package com.bririria.kiko.runtime

import com.bririria.kiko.lua.LuaTable

// The stateful iterator returned by `all(t)`. Walks indices 1..n, skipping nil
// slots. It only steps past the current index when the value there is still the one
// it returned last, so deleting the prior element mid-walk does not skip the next one.
internal class ApiAllIterator(
    private val t: LuaTable,
    private val api: Api,
) : FunctionN {
    private var i = 0
    private var previous: Any? = null

    override suspend fun invoke(args: List<Any?>): List<Any?> {
        // A zero index means nothing has been returned yet; otherwise advance only if the last
        // returned value is still in its slot.
        if (i > 0 && t.rawgetInt(i) == previous) {
            i++
        }
        if (i == 0) i = 1
        // Length is reread on every step, so the walk follows the table shrinking or growing.
        while (i <= t.length() && t.rawgetInt(i) == null) {
            i++
        }
        return if (i > t.length()) {
            api.one(null)
        } else {
            previous = t.rawgetInt(i)
            api.one(previous)
        }
    }
}
