package com.bririria.kiko.lua

/** An expression node: evaluates itself against the current [Frame]. */
abstract class Expr {
    abstract suspend fun eval(f: Frame): Any?

    /** All the values of a multi-valued node (a call or `...`); one value for any other. */
    open suspend fun evalMulti(f: Frame): List<Any?> = listOf(eval(f))

    /**
     * Parenthesized expressions stay wrapped in the parser only when this is true.
     */
    open fun isMulti(): Boolean = false

    /** How error messages name this expression (`global 'x'`), or null. */
    open fun describe(): String? = null
}
