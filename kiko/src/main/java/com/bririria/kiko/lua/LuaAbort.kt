package com.bririria.kiko.lua

/** Signals that a running Lua call was aborted. */
internal class LuaAbort : Exception("aborted")
