package com.bririria.kiko.cart

import com.bririria.kiko.lua.Interpreter
import com.bririria.kiko.lua.LuaSyntaxError
import com.bririria.kiko.png.PngDecoder

/**
 * Loads a cartridge from its three encodings.
 *
 * **PNG.** Each ARGB pixel carries one byte of the ROM: a byte is
 * `%aarrggbb`, the alpha pair the top two bits. The code region is decoded by
 * [CodeCompression].
 *
 * **Legacy text (".p8").** A header line, then `__name__` section markers.
 * `__gfx__` is 128 lines of 128 hex digits, one pixel per digit, the left
 * pixel in the low nibble → 0x0000. `__gff__` is the flag bytes → 0x3000.
 * `__map__` is 32 lines of 128 bytes → 0x2000. `__sfx__` is 64 lines: 8 header
 * hex digits, then 32 notes × 5 hex digits (pitch, wave, volume, effect) →
 * 0x3200. `__music__` is 64 lines of "flags hhhhhhhh" → 0x3100. `__lua__` is
 * the code, converted to P8SCII.
 *
 * **Raw ROM.** The 32 KB image alone (32768 or 32769 bytes), its code region
 * decoded the same way as a PNG cartridge's.
 */
object CartLoader {
    fun load(bytes: ByteArray): Cart =
        try {
            when {
                PngDecoder.isPng(bytes) -> fromPng(bytes)
                looksLikeText(bytes) -> fromText(bytes.decodeToString())
                // A 32769-byte file keeps only its first 32768 bytes, so the trailing byte is
                // dropped.
                bytes.size == 32768 || bytes.size == 32769 -> fromRom(bytes.copyOf(32768))
                else -> throw CartFormatException("not a cartridge")
            }
        } catch (e: CartFormatException) {
            // Rethrown as is so that the specific message is not wrapped a second time by the
            // generic handler below.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a PNG decoder error or an index past the end of a short
            // line, is reported as a format error.
            throw CartFormatException("cannot read cartridge: ${e.message}", e)
        }

    /** True when the prefix is a PNG whose header declares a 160×205 image. */
    fun hasCartShape(prefix: ByteArray): Boolean =
        prefix.size >= 24 &&
            PngDecoder.isPng(prefix) &&
            prefix.decodeToString(12, 16) == "IHDR" &&
            prefix.int32(16) == 160 &&
            prefix.int32(20) == 205

    /** True when these bytes are a PICO-8 cart carrying something Lua can be compiled from. */
    fun isCart(bytes: ByteArray): Boolean {
        // The header check is cheap and runs first, so full decoding and compiling are only
        // attempted for 160×205 PNGs.
        if (!hasCartShape(bytes)) return false
        val code =
            try {
                load(bytes).code
            } catch (_: CartFormatException) {
                return false
            }
        if (code.isBlank()) return false
        return (
            try {
                // A successful parse is the only signal kept; the loaded chunk itself is
                // discarded.
                Interpreter().load(code)
                true
            } catch (_: LuaSyntaxError) {
                false
            }
        )
    }

    /** Cheap sniff for the legacy text format, before committing to a parse. */
    private fun looksLikeText(bytes: ByteArray): Boolean {
        // Only the first 64 bytes are decoded, so a marker further in the file is not seen.
        val head = bytes.copyOf(minOf(bytes.size, 64)).decodeToString()
        return head.startsWith("pico-8 cartridge") || head.contains("__lua__")
    }

    /**
     * The code region is ROM bytes 0x4300 up to 0x8000, which is 15616 bytes; anything past 32768
     * in the input is ignored.
     */
    fun fromRom(rom: ByteArray): Cart = Cart(rom.copyOf(32768), CodeCompression.decode(rom, 0x4300, 0x8000))

    fun fromPng(bytes: ByteArray): Cart {
        val image = PngDecoder.decode(bytes)
        // For a 160×205 image there are 32800 pixels, and only the first 32768 of them are read.
        if (image.width * image.height < 32768) throw CartFormatException("image too small to hold a cartridge")
        val rom =
            ByteArray(32768) { i ->
                val p = image.argb[i]
                ((p ushr 24) and 3 shl 6 or ((p ushr 16) and 3 shl 4) or ((p ushr 8) and 3 shl 2) or (p and 3)).toByte()
            }
        return fromRom(rom)
    }

    fun fromText(text: String): Cart {
        val rom = ByteArray(32768)
        val sections = mutableMapOf<String, MutableList<String>>()
        var current: MutableList<String>? = null
        val lua = StringBuilder()
        var inLua = false
        // Splitting on the newline and then removing a trailing carriage return accepts both LF
        // and CRLF files.
        for (rawLine in text.split('\n')) {
            val line = rawLine.removeSuffix("\r")
            val header = SECTION.find(line.trim())
            if (header != null) {
                val name = header.groupValues[1]
                // Lua lines are kept verbatim, with leading whitespace intact, because the header
                // test uses a trimmed copy only for matching.
                inLua = name == "lua"
                // An unrecognised section is still collected but never read; lines before the
                // first marker, including the header, are dropped.
                current = if (inLua) null else sections.getOrPut(name) { mutableListOf() }
                continue
            }
            if (inLua) {
                lua.append(line).append('\n')
            } else {
                current?.add(line)
            }
        }

        // gfx: one row of 128 pixels per line, low nibble first.
        sections["gfx"]?.take(128)?.forEachIndexed { y, line ->
            for (x in 0 until minOf(128, line.length) step 2) {
                val lo = line[x].hex()
                // A line of odd length pads its last pixel's high nibble with 0.
                val hi = if (x + 1 < line.length) line[x + 1].hex() else 0
                rom[0x0000 + y * 64 + x / 2] = (lo or (hi shl 4)).toByte()
            }
        }

        // gff: up to 256 flag bytes, lines joined.
        sections["gff"]?.let { lines ->
            readHexBytes(lines.joinToString(""), rom, 0x3000, 256)
        }

        // map: 128 bytes (256 hex digits) per line.
        sections["map"]?.take(32)?.forEachIndexed { y, line ->
            readHexBytes(line, rom, 0x2000 + y * 128, 128)
        }

        // sfx: header4 + 32 notes of "pitch wave vol effect".
        sections["sfx"]?.take(64)?.forEachIndexed { n, line ->
            readSfx(line.trim(), rom, 0x3200 + n * 68)
        }

        // music: "flags hhhhhhhh", one byte per channel.
        sections["music"]?.take(64)?.forEachIndexed { n, line ->
            readMusic(line.trim(), rom, 0x3100 + n * 4)
        }

        return Cart(rom, P8scii.fromUnicode(lua.toString()))
    }

    /**
     * Any non-hex character reads as 0 instead of failing.
     */
    private fun Char.hex(): Int =
        when (val c = this) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> 0
        }

    private fun readHexBytes(
        line: String,
        rom: ByteArray,
        at: Int,
        max: Int,
    ) {
        // A trailing odd digit is ignored.
        val n = minOf(max, line.length / 2)
        for (i in 0 until n) {
            rom[at + i] = ((line[i * 2].hex() shl 4) or line[i * 2 + 1].hex()).toByte()
        }
    }

    private fun readSfx(
        line: String,
        rom: ByteArray,
        at: Int,
    ) {
        // A line shorter than its 8 header digits leaves this sfx zeroed; the 4 header bytes go
        // after the 64 note bytes.
        if (line.length < 8) return
        for (i in 0 until 4) {
            rom[at + 64 + i] = ((line[i * 2].hex() shl 4) or line[i * 2 + 1].hex()).toByte()
        }
        for (note in 0 until 32) {
            val o = 8 + note * 5
            // A short line stops at the last complete 5-digit note, and the remaining notes stay
            // zero.
            if (o + 5 > line.length) break
            val pitch = (line[o].hex() shl 4) or line[o + 1].hex()
            val wave = line[o + 2].hex()
            val volume = line[o + 3].hex()
            val effect = line[o + 4].hex()
            // The word packs 6 bits of pitch, 3 of wave, 3 of volume and 3 of effect; a wave of 8
            // or more sets bit 15 and keeps its low 3 bits.
            val word = (pitch and 0x3f) or (wave and 7 shl 6) or (volume and 7 shl 9) or (effect and 7 shl 12) or (if (wave >= 8) 1 shl 15 else 0)
            // The word is stored little-endian, taking 2 bytes per note.
            rom[at + note * 2] = word.toByte()
            rom[at + note * 2 + 1] = (word shr 8).toByte()
        }
    }

    private fun readMusic(
        line: String,
        rom: ByteArray,
        at: Int,
    ) {
        val parts = line.split(' ').filter { it.isNotEmpty() }
        if (parts.size < 2 || parts[1].length < 8) return
        val flags = (parts[0][0].hex() shl 4) or parts[0][1].hex()
        for (ch in 0 until 4) {
            val v = (parts[1][ch * 2].hex() shl 4) or parts[1][ch * 2 + 1].hex()
            // Flag bits 0 to 2 set the top bit of channel bytes 0 to 2; channel 3 never receives a
            // flag.
            val flag = if (ch < 3 && flags shr ch and 1 != 0) 0x80 else 0
            rom[at + ch] = (v or flag).toByte()
        }
    }

    /**
     * An optional ":suffix" after the name is accepted but discarded.
     */
    private val SECTION = Regex("""^__([a-z0-9]+)(:[^_]*)?__$""")

    private fun ByteArray.int32(o: Int) =
        (this[o].toInt() and 0xFF shl 24) or
            ((this[o + 1].toInt() and 0xFF) shl 16) or
            ((this[o + 2].toInt() and 0xFF) shl 8) or
            (this[o + 3].toInt() and 0xFF)
}
