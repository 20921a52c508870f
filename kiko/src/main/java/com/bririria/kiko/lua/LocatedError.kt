package com.bririria.kiko.lua

/** A runtime error whose string message is prefixed with its line. */
internal class LocatedError(
    message: Any?,
    private val line: Int,
    cause: LuaError?,
) : LuaError(if (message is String) "line $line: $message" else message, cause) {
    /** The unprefixed message. */
    private val bareMessage: Any? = message
}
