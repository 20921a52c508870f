package com.bririria.kiko.runtime

import com.bririria.kiko.lua.NONE

// Shared "do something, return NONE" wrapper: runs the body with the call's
// arguments and returns no values.
internal class ApiProc(private val body: (List<Any?>) -> Unit) : FunctionN {
    override suspend fun invoke(args: List<Any?>): List<Any?> {
        // The body's return is discarded, so the caller always gets zero values.
        body(args)
        return NONE
    }
}
