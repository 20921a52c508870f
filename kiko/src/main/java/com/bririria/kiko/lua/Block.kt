/*
 * Runs statements in order and stamps any Lua error with the failing statement's line. A goto to a
 * label in this block jumps straight to that label's index.
 */
package com.bririria.kiko.lua

/** Statement list. Label positions are indexed so a `goto` jumps in O(1) instead of linear-scanning. */
class Block(private val stats: Array<Stat>) {
    /**
     * The map is null when the block has no labels. A repeated label name keeps its last index.
     */
    private val labels: Map<String, Int>? =
        stats.withIndex()
            .filter { it.value is LabelStat }
            .associate { (it.value as LabelStat).name to it.index }
            .takeIf { it.isNotEmpty() }

    suspend fun exec(f: Frame): Any? {
        var i = 0
        while (i < stats.size) {
            val s = stats[i]
            val r = try {
                s.exec(f)
            } catch (e: LuaError) {
                // An error that already has a location passes through unchanged, so the innermost
                // line is kept.
                if (e is LocatedError) throw e
                throw LocatedError(e.luaMessage, s.line, e)
            }
            if (r == null) {
                i++
                continue
            }
            // Any other signal, or a goto to a label not in this block, is returned to the
            // enclosing code.
            if (r is GotoSignal && labels != null) {
                val target = labels[r.label]
                if (target != null) {
                    f.interp.backEdge()
                    i = target
                    continue
                }
            }
            return r
        }
        // Null means the block ran to its end without a signal.
        return null
    }
}
