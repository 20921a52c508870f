package com.bririria.kiko.lua

/** A function call used as a statement; its results are discarded. */
internal class CallStat(line: Int, private val call: Expr) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        // evalMulti is used so the call runs without first reducing the result list to one value.
        call.evalMulti(f)
        return null
    }
}
