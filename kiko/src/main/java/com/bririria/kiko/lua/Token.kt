package com.bririria.kiko.lua

/**
 * Defaults leave text empty and number zero for tokens that carry no payload.
 */
class Token(
    val type: T,
    val line: Int,
    /** Identifier name or string-literal value. */
    val text: String = "",
    /** Integer-literal value. */
    val number: Int = 0,
    /** Underlying operator for [T.COMPOUND] (`+=` has op = PLUS). */
    val op: T? = null,
)
