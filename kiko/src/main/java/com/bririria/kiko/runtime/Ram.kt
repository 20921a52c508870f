package com.bririria.kiko.runtime

import com.bririria.kiko.lua.LuaMemory

/** The 64 KiB console RAM; every address wraps mod 0x10000. */
class Ram : LuaMemory {
    val bytes = ByteArray(0x10000)

    operator fun get(addr: Int): Int = bytes[addr and 0xffff].toInt() and 0xff

    operator fun set(
        addr: Int,
        value: Int,
    ) {
        bytes[addr and 0xffff] = value.toByte()
    }

    override fun peek(addr: Int): Int = get(addr)

    /**
     * The two bytes are little-endian and read as signed; 0xff at both addresses gives -1.
     */
    override fun peek2(addr: Int): Int = (get(addr) or (get(addr + 1) shl 8)).toShort().toInt()

    /**
     * Little-endian with the top byte unmasked, so a high byte of 0x80 or above yields a negative
     * Int.
     */
    override fun peek4(addr: Int): Int =
        get(addr) or (get(addr + 1) shl 8) or (get(addr + 2) shl 16) or (get(addr + 3) shl 24)

    fun poke2(
        addr: Int,
        value: Int,
    ) {
        set(addr, value)
        set(addr + 1, value shr 8)
    }

    fun poke4(
        addr: Int,
        value: Int,
    ) {
        set(addr, value)
        set(addr + 1, value shr 8)
        set(addr + 2, value shr 16)
        set(addr + 3, value shr 24)
    }

    fun copy(
        dest: Int,
        src: Int,
        length: Int,
    ) {
        if (length <= 0) return
        // Fast path when both ranges lie inside RAM: one block copy gives the same result as the
        // wrapping loop below.
        val inBounds = dest in 0..0xffff && src in 0..0xffff && dest + length <= 0x10000 && src + length <= 0x10000
        // copyInto handles overlapping ranges on the same array like memmove.
        if (inBounds) {
            bytes.copyInto(bytes, dest, src, src + length)
        } else {
            // Otherwise wrap every address; all source bytes are read first so overlapping
            // ranges copy correctly.
            val tmp = ByteArray(length)
            for (i in 0 until length) tmp[i] = bytes[(src + i) and 0xffff]
            for (i in 0 until length) bytes[(dest + i) and 0xffff] = tmp[i]
        }
    }

    fun fill(
        dest: Int,
        value: Int,
        length: Int,
    ) {
        // Only the low 8 bits of value are stored; a zero or negative length writes nothing.
        for (i in 0 until length) bytes[(dest + i) and 0xffff] = value.toByte()
    }
}
