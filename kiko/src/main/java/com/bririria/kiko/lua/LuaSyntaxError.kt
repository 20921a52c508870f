/*
 * Exception whose message is prefixed with "syntax error" and the given line number.
 */
package com.bririria.kiko.lua

public class LuaSyntaxError(
    message: String,
    private val line: Int,
) : Exception("syntax error line $line: $message")
