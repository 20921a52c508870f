package com.bririria.kiko.lua

/** A {@code while} loop. */
class WhileStat(line: Int, private val cond: Expr, private val block: Block) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        while (true) {
            val c = cond.eval(f)
            // Lua truthiness: only nil and false end the loop, so 0 keeps it running.
            if (c == null || c == false) return null
            // Called once per iteration, before the body, so even a loop whose body always
            // continues reaches it.
            f.interp.backEdge()
            val signal = block.exec(f)
            // Any non-null signal leaves the loop; a break ends just this loop
            if (signal != null) return if (signal === BreakSignal) null else signal
        }
    }
}
