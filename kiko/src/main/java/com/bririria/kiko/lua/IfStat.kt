/*
 * Evaluates the conditions in order, runs the block of the first truthy one or the optional else
 * block, and returns that block's signal.
 */
package com.bririria.kiko.lua

class IfStat(
    line: Int,
    private val conds: Array<Expr>,
    private val blocks: Array<Block>,
    private val elseBlock: Block?,
) : Stat(line) {

    override suspend fun exec(f: Frame): Any? {
        for (i in conds.indices) {
            val c = conds[i].eval(f)
            // Lua truthiness: everything except nil and false
            if (c != null && c != false) return blocks[i].exec(f)
        }
        // Null when nothing ran.
        return elseBlock?.exec(f)
    }
}
