package com.bririria.kiko.runtime

import com.bririria.kiko.lua.LuaTable
import kotlin.jvm.internal.Ref

// The stateful iterator returned by `all(t)`. Walks indices 1..n, skipping nil
// slots. It only steps past the current index when the value there is still the one
// it returned last, so deleting the prior element mid-walk does not skip the next one.
internal class ApiAllIterator(
    private val i: Ref.IntRef,
    private val t: LuaTable,
    private val previous: Ref.ObjectRef<Any?>,
    private val api: Api,
) : FunctionN {
    override suspend fun invoke(args: List<Any?>): List<Any?> {
        // A zero index means nothing has been returned yet; otherwise advance only if the last
        // returned value is still in its slot.
        if (i.element > 0 && t.rawgetInt(i.element) == previous.element) {
            i.element++
        }
        if (i.element == 0) i.element = 1
        // Length is reread on every step, so the walk follows the table shrinking or growing.
        while (i.element <= t.length() && t.rawgetInt(i.element) == null) {
            i.element++
        }
        return if (i.element > t.length()) {
            api.one(null)
        } else {
            previous.element = t.rawgetInt(i.element)
            api.one(previous.element)
        }
    }
}
