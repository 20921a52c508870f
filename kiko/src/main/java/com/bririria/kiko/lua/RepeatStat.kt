/*
 * Executes a Lua repeat-until loop, running the body before each test of the condition.
 */
package com.bririria.kiko.lua

class RepeatStat(line: Int, private val block: Block, private val cond: Expr) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        while (true) {
            f.interp.backEdge()
            when (val signal = block.exec(f)) {
                null -> {}
                // Break ends only this loop; other non-null signals such as returns propagate
                // outward.
                BreakSignal -> return null
                else -> return signal
            }
            // Lua truthiness: everything except nil and false ends the loop
            val c = cond.eval(f)
            if (c != null && c != false) return null
        }
    }
}
