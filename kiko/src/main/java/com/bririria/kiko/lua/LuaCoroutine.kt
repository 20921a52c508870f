package com.bririria.kiko.lua

import kotlin.coroutines.Continuation

public class LuaCoroutine(public val fn: LuaFunction) {
    public var status: String = "suspended"
    internal var started = false
    internal var depth = 0

    /** Continuation of the caller waiting in `resume`. */
    internal var resumer: Continuation<List<Any?>>? = null

    /** Continuation of the suspended coroutine body. */
    internal var body: Continuation<List<Any?>>? = null

    /**
     * Matches the Lua type name for coroutines.
     */
    override fun toString(): String = "thread"
}
