package com.bririria.kiko.lua

/** Memory a VM exposes to Lua, read by address. */
public interface LuaMemory {
    public fun peek(addr: Int): Int

    public fun peek2(addr: Int): Int

    public fun peek4(addr: Int): Int
}
