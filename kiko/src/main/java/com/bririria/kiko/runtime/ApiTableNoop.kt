package com.bririria.kiko.runtime

import com.bririria.kiko.lua.NONE

// Does nothing and returns no values.
internal class ApiTableNoop : FunctionN {
    /**
     * Returns an empty result whatever the arguments are.
     */
    override suspend fun invoke(args: List<Any?>): List<Any?> = NONE
}
