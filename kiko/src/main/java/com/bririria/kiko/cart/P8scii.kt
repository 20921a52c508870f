package com.bririria.kiko.cart

/** PICO-8's 256-glyph character set. Index = PICO-8 char code. */
object P8scii {
    /**
     * Every slot defaults to an empty string. Codes 0x20-0x7e are plain ASCII, and the blocks
     * below fill the rest.
     */
    private val TABLE: Array<String> = Array(256) { i -> if (i in 0x20..0x7e) i.toChar().toString() else "" }.also { t ->
        t[0x00] = "\u0000"
        "¹²³⁴⁵⁶⁷⁸".forEachIndexed { i, c -> t[0x01 + i] = c.toString() }
        t[0x09] = "\t"
        t[0x0a] = "\n"
        t[0x0b] = "ᵇ"
        t[0x0c] = "ᶜ"
        t[0x0d] = "\r"
        t[0x0e] = "ᵉ"
        t[0x0f] = "ᶠ"
        "▮■□⁙⁘‖◀▶「」¥•、。゛゜".forEachIndexed { i, c -> t[0x10 + i] = c.toString() }
        t[0x7f] = "○"
        listOf(
            "█",
            "▒",
            "\ud83d\udc31",
            "\u2b07\ufe0f",
            "░",
            "✽",
            "●",
            "♥",
            "☉",
            "웃",
            "⌂",
            "\u2b05\ufe0f",
            "\ud83d\ude10",
            "♪",
            "\ud83c\udd7e\ufe0f",
            "◆",
            "…",
            "\u27a1\ufe0f",
            "★",
            "⧗",
            "\u2b06\ufe0f",
            "ˇ",
            "∧",
            "❎",
            "▤",
            "▥",
        ).forEachIndexed { i, s -> t[0x80 + i] = s }
        "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわをんっゃゅょアイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワヲンッャュョ".forEachIndexed { i, c -> t[0x9a + i] = c.toString() }
        t[0xfe] = "◜"
        t[0xff] = "◝"
    }

    private val REVERSE: Map<Int, Int> = buildMap {
        // Scanning from 0xff down to 0 means that when two codes share a glyph, the lowest code is
        // put last and wins.
        for (i in 0xff downTo 0) {
            val s = TABLE[i]
            if (s.isNotEmpty()) put(codePointAt(s, 0), i)
        }
        // Mathematical sans-serif italic small letters map to A-Z.
        for (k in 0 until 26) put(0x1d622 + k, 'A'.code + k)
    }

    /** Decodes the code point at [index], combining a surrogate pair when present. */
    private fun codePointAt(s: String, index: Int): Int {
        val c = s[index]
        // A lone or trailing high surrogate is returned as its own code unit.
        if (c.isHighSurrogate() && index + 1 < s.length) {
            val low = s[index + 1]
            // Worked example: the pair D83D DC31 gives (0x3d shl 10) + 0x31 + 0x10000 = 0x1F431.
            if (low.isLowSurrogate()) return ((c.code - 0xd800) shl 10) + (low.code - 0xdc00) + 0x10000
        }
        return c.code
    }

    /** Encode a Unicode string as P8SCII bytes (as Latin-1 chars), substituting unknowns with '?'. */
    fun fromUnicode(text: String): String {
        val sb = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val cp = codePointAt(text, i)
            // Only a full surrogate pair yields a code point of at least 0x10000, so this advances
            // by exactly the UTF-16 units just read.
            i += if (cp >= 0x10000) 2 else 1
            // This U+FE0F is skipped so that emoji written with a variation selector still match
            // the single code stored in the table.
            if (cp == 0xfe0f) continue // drop emoji variation selector
            // Unmapped code points below 256 pass through as the same byte. Anything else,
            // surrogates included, becomes '?'.
            sb.append(REVERSE[cp]?.toChar() ?: (if (cp < 256) cp.toChar() else '?'))
        }
        return sb.toString()
    }

    /** Maps the bytes in `bytes[start, end)` one-to-one to chars 0-255 (Latin-1 style). */
    internal fun fromBytes(bytes: ByteArray, start: Int, end: Int): String =
        CharArray(end - start) { (bytes[start + it].toInt() and 0xff).toChar() }.concatToString()
}
