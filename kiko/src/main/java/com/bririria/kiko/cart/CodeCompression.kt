package com.bririria.kiko.cart

/**
 * Decodes the code region of a cartridge ROM.
 *
 * Three formats, chosen by the signature at the region's start:
 * - uncompressed: P8SCII text terminated by a zero byte;
 * - older format: signature `:c:\0`, `[4..5]` a big-endian length, from `[8]`
 *   byte codes: 0 followed by a raw byte, 1..59 a character from a fixed table,
 *   anything higher a back-reference;
 * - PXA: signature `\0pxa`, `[4..5]` a big-endian length, from `[8]` an
 *   LSB-first bit stream of move-to-front literals and back-references.
 */
object CodeCompression {
    class Corrupt(message: String) : Exception(message)

    /** Decodes the code stored in `rom[start, end)` to text. */
    fun decode(
        rom: ByteArray,
        start: Int,
        end: Int,
    ): String =
        when {
            /**
             * Signature bytes past `end` read as 0, so a region that is too short to hold a
             * signature falls through to plain text.
             */
            byteAt(end, rom, start) == 0x3a && byteAt(end, rom, start + 1) == 0x63 &&
                byteAt(end, rom, start + 2) == 0x3a && byteAt(end, rom, start + 3) == 0 -> decodeOld(rom, start, end)
            byteAt(end, rom, start) == 0 && byteAt(end, rom, start + 1) == 0x70 &&
                byteAt(end, rom, start + 2) == 0x78 && byteAt(end, rom, start + 3) == 0x61 -> decodePxa(rom, start, end)
            else -> {
                var stop = start
                // With no zero byte, the text runs to `end`.
                while (stop < end && rom[stop].toInt() != 0) stop++
                P8scii.fromBytes(rom, start, stop)
            }
        }

    // Characters for the older format's single-byte codes 1..59.
    private const val FIRST_CODES = "\n 0123456789abcdefghijklmnopqrstuvwxyz!#%(){}[]<>+=/*:;.,~_"

    private fun decodeOld(
        rom: ByteArray,
        start: Int,
        end: Int,
    ): String {
        fun at(i: Int): Int {
            if (i >= end) throw Corrupt("code runs past the end of the cart")
            return rom[i].toInt() and 0xff
        }

        val length = (at(start + 4) shl 8) or at(start + 5)
        val out = StringBuilder(length)
        var i = start + 8
        // Output can exceed `length` by up to one back-reference, since the check happens only
        // between codes.
        while (out.length < length) {
            val b = at(i++)
            when {
                b == 0 -> out.append(at(i++).toChar())
                b <= 59 -> out.append(FIRST_CODES[b - 1])
                else -> {
                    // Back-reference: offset from the code and the low nibble, count from the high nibble.
                    val next = at(i++)
                    // For example, b=61 and next=0x35 give an offset of 16+5=21 and a count of
                    // 3+2=5.
                    val offset = (b - 60) * 16 + (next and 0xf)
                    val count = (next shr 4) + 2
                    val from = out.length - offset
                    if (offset <= 0 || from < 0) throw Corrupt("bad back-reference")
                    // Reading `out` while appending lets a copy overlap its own output, for
                    // instance an offset of 1 repeating the last character.
                    for (k in 0 until count) out.append(out[from + k])
                }
            }
        }
        return out.toString()
    }

    private fun decodePxa(
        rom: ByteArray,
        start: Int,
        end: Int,
    ): String {
        // Unlike decodeOld, these length bytes are read without the `end` check.
        val length = (rom[start + 4].toInt() and 0xff shl 8) or (rom[start + 5].toInt() and 0xff)
        var bitPos = (start + 8) * 8
        val limit = end * 8

        fun bit(): Int {
            if (bitPos >= limit) throw Corrupt("code runs past the end of the cart")
            val b = (rom[bitPos shr 3].toInt() shr (bitPos and 7)) and 1
            bitPos++
            return b
        }

        // Reads n bits, least significant first.
        fun bits(n: Int): Int {
            var v = 0
            for (k in 0 until n) v = v or (bit() shl k)
            return v
        }

        val mtf = IntArray(256) { it }
        val out = StringBuilder(length)
        while (out.length < length) {
            if (bit() == 1) {
                // Literal: a unary prefix picks the index width, then move-to-front.
                var unary = 0
                while (bit() == 1) unary++
                val index = bits(4 + unary) + (((1 shl unary) - 1) shl 4)
                if (index > 255) throw Corrupt("bad literal index")
                val c = mtf[index]
                // The chosen byte moves to the front and the earlier entries shift up by one, so
                // recently used characters get short indices.
                for (k in index downTo 1) mtf[k] = mtf[k - 1]
                mtf[0] = c
                out.append(c.toChar())
                continue
            }
            // The prefix 1,1 selects a 5-bit offset, 1,0 a 10-bit offset and 0 a 15-bit offset.
            val offsetBits = if (bit() == 1) (if (bit() == 1) 5 else 10) else 15
            val offset = bits(offsetBits) + 1
            // A 10-bit offset of 1 is an escape and not a back-reference.
            if (offsetBits == 10 && offset == 1) {
                // Raw bytes until a zero byte.
                while (true) {
                    val c = bits(8)
                    if (c == 0) break
                    out.append(c.toChar())
                }
                continue
            }
            var count = 3
            do {
                val part = bits(3)
                // Each 3-bit part of 7 continues the count, so for example 7 then 2 gives
                // 3+7+2=12.
                count += part
            } while (part == 7)
            val from = out.length - offset
            if (from < 0) throw Corrupt("bad back-reference")
            // The copy may overlap the characters it appends.
            for (k in 0 until count) out.append(out[from + k])
        }
        return out.toString()
    }

    private fun byteAt(
        end: Int,
        rom: ByteArray,
        i: Int,
    ): Int = if (i < end) rom[i].toInt() and 0xff else 0
}
