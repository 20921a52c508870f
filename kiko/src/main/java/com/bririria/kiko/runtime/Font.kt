/*
 * Builds a 256-entry table of five-row glyph bitmaps once, when the object is first used, and
 * serves lookups by character code. Narrow glyphs are written as five decimal digits, each digit a
 * 3-bit row mask, and [narrow] turns them into rows. Wide glyphs are given directly as 7-bit row
 * masks. [glyph] is the only public way to read the table: it rejects codes outside 16..255,
 * returns a shared blank 7-wide cell for uncovered codes of 128 and up, and returns null for
 * uncovered codes below 128. The table is written only inside init.
 */
package com.bririria.kiko.runtime

/**
 * Glyph bitmaps for the built-in fonts: a narrow 3-px font for ASCII and control codes
 * 16..31 / 127, and a wide 7-px font for codes 128 and up.
 */
object Font {
    /**
     * [rows] holds five row bitmasks, one per pixel row.
     * [width] is the **drawn** width in pixels: 7 for every wide glyph, 3 for the narrow font.
     */
    class Glyph(val rows: IntArray, val width: Int)

    /**
     * Indexed directly by character code 0..255, and a null slot means the code has no glyph.
     * Slots 0..15 are never filled, but [glyph] never reads them.
     */
    private val glyphs = arrayOfNulls<Glyph>(256)

    /**
     * One instance is shared by every uncovered code from 128 up. All five rows are zero, so it
     * sets no pixels but still takes a 7-px cell.
     */
    private val BLANK_WIDE = Glyph(IntArray(5), 7)

    /**
     * The narrow keys top out at 127 and the wide keys start at 128, so neither loop below
     * overwrites the other's slots.
     */
    init {
        // Narrow font, 3 px per glyph: five rows, one decimal digit per row.
        val ascii = mapOf(
            ' ' to "00000",
            '!' to "22202",
            '"' to "55000",
            '#' to "57575",
            '$' to "36763",
            '%' to "51245",
            '&' to "66757",
            '\'' to "22000",
            '(' to "24442",
            ')' to "21112",
            '*' to "52725",
            '+' to "02720",
            ',' to "00024",
            '-' to "00700",
            '.' to "00002",
            '/' to "11244",
            '0' to "75557",
            '1' to "62227",
            '2' to "71747",
            '3' to "71317",
            '4' to "55711",
            '5' to "74717",
            '6' to "44757",
            '7' to "71111",
            '8' to "75757",
            '9' to "75711",
            ':' to "02020",
            ';' to "02024",
            '<' to "12421",
            '=' to "07070",
            '>' to "42124",
            '?' to "71302",
            '@' to "25543",
            '[' to "64446",
            '\\' to "44211",
            ']' to "31113",
            '^' to "25000",
            '_' to "00007",
            '`' to "42000",
            '{' to "32623",
            '|' to "22222",
            '}' to "62326",
            '~' to "00630",
            'a' to "75755",
            'b' to "75657",
            'c' to "34443",
            'd' to "65556",
            'e' to "74647",
            'f' to "74644",
            'g' to "34557",
            'h' to "55755",
            'i' to "72227",
            'j' to "72226",
            'k' to "55655",
            'l' to "44447",
            'm' to "77555",
            'n' to "65555",
            'o' to "25552",
            'p' to "75744",
            'q' to "25563",
            'r' to "75655",
            's' to "34716",
            't' to "72222",
            'u' to "55557",
            'v' to "55572",
            'w' to "55577",
            'x' to "55255",
            'y' to "55722",
            'z' to "71247",
            'A' to "02575",
            'B' to "06756",
            'C' to "03443",
            'D' to "06556",
            'E' to "07647",
            'F' to "07644",
            'G' to "03453",
            'H' to "05755",
            'I' to "07227",
            'J' to "01152",
            'K' to "05655",
            'L' to "04447",
            'M' to "07755",
            'N' to "06555",
            'O' to "02552",
            'P' to "06564",
            'Q' to "02563",
            'R' to "06565",
            'S' to "03616",
            'T' to "07222",
            'U' to "05557",
            'V' to "05552",
            'W' to "05577",
            'X' to "05225",
            'Y' to "05522",
            'Z' to "07147",
            // Code 127 and control codes 16..31.
            '\u007f' to "25552",
            '\u0010' to "66666",
            '\u0011' to "07770",
            '\u0012' to "07570",
            '\u0013' to "50205",
            '\u0014' to "05050",
            '\u0015' to "55555",
            '\u0016' to "13731",
            '\u0017' to "46764",
            '\u0018' to "74400",
            '\u0019' to "00117",
            '\u001a' to "52722",
            '\u001b' to "00200",
            '\u001c' to "00042",
            '\u001d' to "00252",
            '\u001e' to "55000",
            '\u001f' to "25200",
        )
        /**
         * Stores each narrow glyph at its character's code. For example, '1' (code 49) with
         * "62227" becomes rows 6, 2, 2, 2, 7, which is binary 110, 010, 010, 010, 111.
         */
        ascii.forEach { (ch, rows) -> glyphs[ch.code] = narrow(rows) }

        // Wide font, 7 px per glyph: five rows as bitmasks.
        val wide = mapOf(
            128 to intArrayOf(127, 127, 127, 127, 127),
            129 to intArrayOf(85, 42, 85, 42, 85),
            130 to intArrayOf(34, 62, 42, 62, 28),
            131 to intArrayOf(8, 8, 62, 28, 8),
            132 to intArrayOf(85, 0, 85, 0, 85),
            133 to intArrayOf(8, 107, 28, 107, 8),
            134 to intArrayOf(28, 62, 62, 62, 28),
            135 to intArrayOf(54, 127, 127, 62, 28),
            136 to intArrayOf(28, 34, 42, 34, 28),
            137 to intArrayOf(28, 28, 62, 8, 20),
            138 to intArrayOf(8, 28, 62, 54, 62),
            139 to intArrayOf(16, 48, 127, 48, 16),
            140 to intArrayOf(62, 107, 127, 99, 62),
            141 to intArrayOf(14, 10, 8, 56, 56),
            142 to intArrayOf(62, 99, 99, 99, 62),
            143 to intArrayOf(8, 28, 62, 28, 8),
            144 to intArrayOf(0, 0, 0, 0, 84),
            145 to intArrayOf(4, 6, 127, 6, 4),
            146 to intArrayOf(8, 28, 127, 28, 34),
            147 to intArrayOf(127, 62, 28, 62, 127),
            148 to intArrayOf(8, 28, 62, 8, 8),
            149 to intArrayOf(0, 34, 20, 8, 0),
            150 to intArrayOf(0, 8, 20, 34, 0),
            151 to intArrayOf(99, 54, 28, 54, 99),
            152 to intArrayOf(127, 0, 127, 0, 127),
            153 to intArrayOf(85, 85, 85, 85, 85),
            254 to intArrayOf(28, 32, 64, 64, 64),
            255 to intArrayOf(28, 2, 1, 1, 1),
        )
        /**
         * The row arrays are used as given, with no conversion. For example, 127 is binary
         * 1111111, so code 128 sets all seven pixels in all five rows. Codes 154..253 get no entry
         * here and fall back to BLANK_WIDE in [glyph].
         */
        wide.forEach { (code, rows) -> glyphs[code] = Glyph(rows, 7) }
    }

    /** Glyph for [code] (16..255), or null for codes the font doesn't cover. Codes 128+
     *  without a glyph draw as a blank 7-wide cell. */
    fun glyph(code: Int): Glyph? = when {
        // The range check comes first, so the array reads below always index within 0..255.
        // Negative codes, codes 0..15 and codes above 255 return null.
        code !in 16..255 -> null
        // With this fallback, codes 128..255 never return null. For example, 200 has no entry and
        // yields BLANK_WIDE.
        code >= 128 -> glyphs[code] ?: BLANK_WIDE
        else -> glyphs[code]
    }

    /**
     * Expects at least five characters, each a digit 0..7, so that every row fits the 3-px width.
     */
    private fun narrow(digits: String): Glyph {
        val rows = IntArray(5)
        // Subtracting '0' from a Char gives an Int offset. For example, '5' gives 5, binary 101,
        // which sets two of the three pixels.
        for (i in 0 until 5) rows[i] = digits[i] - '0'
        // Width 3 is fixed for every narrow glyph, whichever bits its rows use.
        return Glyph(rows, 3)
    }
}
