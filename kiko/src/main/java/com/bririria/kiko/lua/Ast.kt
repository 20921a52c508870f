package com.bririria.kiko.lua

// ===========================================================================
// AST — each node is a tiny interpreter. Expressions are suspend functions over a Frame.
// ===========================================================================

// --- helpers ---------------------------------------------------------------

/**
 * Evaluate an expression list Lua-style: every expression contributes exactly one
 * value except the LAST, which expands to all of its values if it's a multi-value
 * expression. A single single-value expression is wrapped with listOf, and a single
 * multi-value expression hands back its own result list.
 */
internal suspend fun evalList(f: Frame, exprs: Array<out Expr>): List<Any?> {
    return when (exprs.size) {
        // An empty expression list yields NONE rather than a fresh list.
        0 -> NONE
        1 -> {
            val e = exprs[0]
            // The returned list may be the expression's own result, so callers should not mutate
            // it.
            if (e.isMulti()) e.evalMulti(f) else listOf(e.eval(f))
        }
        else -> ArrayList<Any?>(exprs.size).also { appendList(f, exprs, it) }
    }
}

/** Append the Lua-style expansion of [exprs] (only the last may be multi-value) to [out]. */
internal suspend fun appendList(f: Frame, exprs: Array<out Expr>, out: ArrayList<Any?>) {
    // With an empty array, last is -1 and nothing is appended.
    val last = exprs.size - 1
    for (i in exprs.indices) {
        val e = exprs[i]
        // A multi-value expression that is not last still contributes exactly one value through
        // eval.
        if (i == last && e.isMulti()) out.addAll(e.evalMulti(f)) else out.add(e.eval(f))
    }
}
