package com.bririria.kiko.lua

/** A Lua-level runtime error. [luaMessage] is a string or a Lua error value. */
public open class LuaError(
    public val luaMessage: Any?,
    cause: Throwable? = null,
) : Exception(luaMessage?.toString(), cause) {
    /**
     * The traceback frames, shared with a [LuaError] cause; a new empty list
     * otherwise.
     */
    public val trace: List<String> = (cause as? LuaError)?.trace ?: arrayListOf()
}
