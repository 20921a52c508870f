/*
 * Interprets a string of control codes and printable characters, drawing glyphs as text pixels
 * through Graphics while a per-call State tracks the cursor and styles. print walks the string
 * once with a shared position index. Its local param and hex helpers consume argument characters.
 * Control bytes change State, write RAM or play audio, and every other byte goes to drawChar.
 * drawChar takes glyphs from a RAM font at 0x5600 or from Font.glyph, handles wrapping,
 * background, outline, invert and underline, then advances the cursor and may suspend through
 * waitFrames. State defaults can be overridden from RAM at 0x5F58–0x5F5B.
 */
package com.bririria.kiko.runtime

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.math.max
import kotlin.math.min

/**
 * Text engine: interprets text with embedded control codes and draws it through [Graphics].
 */
class Printer(
    private val ram: Ram,
    private val gfx: Graphics,
    private val audio: Audio,
) {
    /**
     * right is the largest cursor x reached, lastY the final cursor y, and color the final
     * foreground. stopped is true only when 0x00 or the 0x06 '!' command ended the text.
     */
    class Result(val right: Int, val lastY: Int, val lineHeight: Int, val stopped: Boolean, val color: Int)

    /** Prints immediately; frame waits return at once and the result is discarded. */
    fun printNow(text: String, x: Int, y: Int, col: Int) {
        /**
         * This wait lambda never suspends, so the whole print completes before startCoroutine
         * returns.
         */
        val body: suspend () -> Unit = { print(text, x, y, col) { _ -> } }
        body.startCoroutine(Continuation(EmptyCoroutineContext) { })
    }

    suspend fun print(
        text: String,
        x: Int,
        y: Int,
        col: Int,
        waitFrames: suspend (Int) -> Unit,
    ): Result {
        // Called again after the 0x06 'c' clear.
        gfx.beginText()
        val s = State(x, y, col)
        var pos = 0

        // Consumes one character as a 0–31 value, for example 'c' gives 12. At the end of the text
        // it returns 0 and consumes nothing.
        fun param(): Int = if (pos < text.length) paramDigit(text[pos++]) else 0

        // Reads n hex digits, most significant first, and a missing digit counts as 0. For
        // example, hex(2) on "3f" gives 63, and on a lone "3" it gives 48.
        fun hex(n: Int): Int {
            var v = 0
            repeat(n) { v = v * 16 + if (pos < text.length) hexDigit(text[pos++]) else 0 }
            return v
        }

        loop@ while (pos < text.length) {
            // Only the low 8 bits count, so a character such as U+0101 is handled as control byte
            // 0x01.
            val b = text[pos++].code and 0xFF
            when (b) {
                0x00 -> return result(s, true)
                0x01 -> {
                    // The count is read first and the repeated character second. A count of 0
                    // still consumes the character but draws nothing.
                    val n = param()
                    if (pos < text.length) {
                        val c = text[pos++].code and 0xFF
                        repeat(n) { drawChar(s, c, waitFrames) }
                    }
                }
                0x02 -> { s.bg = param(); s.solid = true }
                // Parameters 0–31 are biased by 16 to give moves from -16 to 15. For example, '0'
                // moves 16 left and 'g' does not move.
                0x03 -> s.cx += param() - 16
                0x04 -> s.cy += param() - 16
                0x05 -> { s.cx += param() - 16; s.cy += param() - 16 }
                // Always uses the advance at 0x5600, even for codes at or above 0x80, which
                // drawChar takes from 0x5601.
                0x08 -> s.cx -= (if (s.customFont) ram.get(0x5600) else s.charW) * s.scaleX
                0x09 -> {
                    val tab = max(1, s.tabW)
                    // Tab stops are measured from homeX. With tabW 16 and a cx offset of 20, the
                    // cursor goes to 32, and an offset of exactly 16 also jumps to 32. max keeps a
                    // zero width from dividing by zero.
                    s.cx = s.homeX + ((s.cx - s.homeX) / tab + 1) * tab
                }
                0x0F -> s.customFont = false
                0x0E -> s.customFont = true
                0x0A -> s.newline()
                0x0D -> s.cx = s.homeX
                0x0C -> s.fg = param() and 0x0F
                0x0B -> {
                    // decoration char placed relative to the last drawn char, without advancing
                    val offset = param()
                    if (pos < text.length) {
                        val c = text[pos++].code and 0xFF
                        val saveX = s.cx; val saveY = s.cy
                        // offset % 4 gives columns -2..1 and offset / 4 gives rows -8..-1 from the
                        // last cell's origin. For example, offset 9 places the character 1 left
                        // and 6 up.
                        s.cx = s.lastCharX + (offset % 4) - 2
                        s.cy = s.lastCharY + (offset / 4) - 8
                        drawChar(s, c, waitFrames, decoration = true)
                        s.cx = saveX; s.cy = saveY
                    }
                }
                0x07 -> {
                    val start = pos
                    // The audio string ends at the first character at or below space. That
                    // character is not consumed, so the next pass of the loop draws or interprets
                    // it.
                    while (pos < text.length && text[pos] > ' ') pos++
                    audio.playInline(text.substring(start, pos))
                }
                0x06 -> {
                    // A trailing lone 0x06 is ignored.
                    if (pos >= text.length) continue@loop
                    // 'j' and 'r' take values in 4-pixel units. A digit waits 2^(d-1) frames, so
                    // '4' waits 8 frames.
                    when (val c = text[pos++]) {
                        'j' -> { s.cx = param() * 4; s.cy = param() * 4 }
                        'h' -> { s.homeX = s.cx; s.homeY = s.cy }
                        'g' -> { s.cx = s.homeX; s.cy = s.homeY }
                        'r' -> s.wrapX = param() * 4
                        'c' -> {
                            gfx.cls(param())
                            gfx.beginText()
                            // homeX and homeY are left unchanged.
                            s.cx = 0; s.cy = 0
                        }
                        'd' -> s.delay = param()
                        'x' -> s.charW = param()
                        'y' -> s.charH = param()
                        's' -> s.tabW = param()
                        in '1'..'9' -> waitFrames(1 shl (c - '1'))
                        'o' -> {
                            // With no character left, the default is '$'. '!' and '$' take the
                            // current fg, and any other character is read as a parameter digit.
                            // The color is fixed now, so later 0x0C changes do not affect it.
                            val p = if (pos < text.length) text[pos++] else '$'
                            s.outlineOnly = p == '!'
                            s.outlineColor = when (p) { '!', '$' -> s.fg; else -> paramDigit(p) }
                            s.outlineMask = hex(2)
                        }
                        '@' -> {
                            // Writes count raw character codes, not masked to 8 bits, starting at
                            // addr. If the text runs out, the remaining writes are skipped.
                            val addr = hex(4); val count = hex(4)
                            repeat(count) {
                                if (pos < text.length) ram.set(addr + it, text[pos++].code)
                            }
                        }
                        '!' -> {
                            val addr = hex(4)
                            var i = 0
                            // Everything after the address goes to RAM, and printing stops with
                            // stopped set to true.
                            while (pos < text.length) ram.set(addr + i++, text[pos++].code)
                            return result(s, true)
                        }
                        '.', ',' -> { // one-off 8x8 glyph from raw row bytes; ',' = padded
                            val rows = IntArray(8) { if (pos < text.length) text[pos++].code and 0xFF else 0 }
                            drawOneOff(s, rows, padded = c == ',')
                        }
                        ':', ';' -> { // one-off 8x8 glyph from hex rows; ';' = padded
                            val rows = IntArray(8) { hex(2) }
                            drawOneOff(s, rows, padded = c == ';')
                        }
                        '-' -> {
                            // The mode character that follows is switched off. Unknown characters
                            // are ignored by setMode.
                            if (pos < text.length) setMode(s, text[pos++], false)
                        }
                        else -> setMode(s, c, true) // &b &t &w &p &i &u &# &=
                    }
                }
                else -> drawChar(s, b, waitFrames)
            }
        }
        return result(s, false)
    }

    private fun result(s: State, stopped: Boolean): Result =
        Result(s.right, s.cy, s.lineHeight, stopped, s.fg)

    /**
     * 'p' switches wide, tall and stripey together.
     */
    private fun setMode(s: State, m: Char, on: Boolean) {
        when (m) {
            '#' -> s.solid = on
            '=' -> s.stripey = on
            'b' -> s.padding = on
            'i' -> s.invert = on
            'p' -> { s.wide = on; s.tall = on; s.stripey = on }
            't' -> s.tall = on
            'u' -> s.underline = on
            'w' -> s.wide = on
        }
    }

    // --- glyph rendering ------------------------------------------------------------------

    private suspend fun drawChar(s: State, c: Int, waitFrames: suspend (Int) -> Unit, decoration: Boolean = false) {
        // The RAM font applies only to codes from 0x10 upward. Lower codes always use Font.glyph,
        // and nothing is drawn or advanced when it has no glyph.
        val custom = s.customFont && c >= 0x10
        val w: Int; val h: Int; val dx: Int; val dy: Int
        val pixel: (Int, Int) -> Boolean
        if (custom) {
            // Header: 0x5600 holds the advance for codes below 0x80 and 0x5601 for the rest.
            // 0x5602 holds the height, and 0x5603/0x5604 are offsets added to State's. Bit 0 of
            // 0x5605 enables the adjust table at 0x5608.
            var adv = ram.get(0x5600 + if (c >= 0x80) 1 else 0)
            h = ram.get(0x5602)
            val ddx = s.offsetX + ram.get(0x5603)
            var ddy = s.offsetY + ram.get(0x5604)
            if (ram.get(0x5605) and 1 != 0) {
                // per-char nibble: low 3 bits = signed advance adjustment, bit 3 = raise by one row
                val nib = ram.get(0x5608 + (c - 0x10) / 2)
                // Two codes share a byte, with the even index in the low nibble. For example, c =
                // 0x13 reads the high nibble of 0x5609. A nibble of 0xE gives adjust 6, which
                // means -2, and bit 3 raises the glyph a row.
                val nibble = if ((c - 0x10) % 2 == 0) nib and 0xF else nib shr 4
                val adjust = nibble and 7
                adv += if (adjust < 4) adjust else adjust - 8
                if (nibble and 8 != 0) ddy--
            }
            w = adv
            dx = ddx; dy = ddy
            // Each code has 8 row bytes at 0x5600 + c*8, with bit 0 as the leftmost column.
            val base = 0x5600 + c * 8
            pixel = { px, py -> px < 8 && py < 8 && (ram.get(base + py) shr px) and 1 != 0 }
        } else {
            val g = Font.glyph(c) ?: return
            w = if (c >= 0x80) s.charW2 else s.charW
            h = s.charH
            dx = s.offsetX; dy = s.offsetY
            // Built-in rows keep the leftmost pixel in the top bit of g.width bits. For example,
            // with width 3, rowBit is 4 and px 0 tests bit 2. Only 5 rows are read.
            val rowBit = 1 shl (g.width - 1)
            pixel = { px, py -> px < g.width && py < 5 && g.rows[py] and (rowBit shr px) != 0 }
        }

        val sx = s.scaleX; val sy = s.scaleY
        // Wrapping happens before drawing, when the scaled cell would pass wrapX. The default of
        // -1 disables it, and decorations never wrap.
        if (!decoration && s.wrapX > 0 && s.cx + w * sx > s.wrapX) s.newline()
        val x0 = s.cx; val y0 = s.cy

        if (s.solid && !s.invert) {
            val pad = if (s.padding) 1 else 0
            // With padding, the background rectangle is shifted one pixel up-left but keeps its
            // w*sx by h*sy size. It is skipped in invert mode.
            for (yy in y0 - pad until y0 + h * sy - pad) for (xx in x0 - pad until x0 + w * sx - pad)
                gfx.textPixel(xx, yy, s.bg)
        }
        // Sampling stops at 8x8 even when the cell is larger.
        val glyphW = min(w, 8); val glyphH = min(h, 8)
        if (s.invert) {
            // fill the cell everywhere the glyph has no pixel
            for (py in 0 until glyphH) for (px in 0 until glyphW)
                if (!pixel(px, py)) block(s, x0 + dx + px * sx, y0 + dy + py * sy, s.fg)
        } else {
            if (s.outlineMask != 0) {
                // The outline is drawn before the body so the body covers it. Its one-pixel
                // offsets are not scaled, and stripey is ignored.
                for (py in 0 until glyphH) for (px in 0 until glyphW) if (pixel(px, py)) {
                    // each mask bit selects one of the eight neighbouring offsets
                    for (dir in 0 until 8) if (s.outlineMask and (1 shl dir) != 0) {
                        // Bit order: 0 up-left, 1 up, 2 up-right, 3 left, 4 right, 5 down-left, 6
                        // down, 7 down-right. For example, mask 0x5A sets bits 1, 3, 4 and 6 for a
                        // four-way outline.
                        val ox = NEIGHBOR_X[dir]; val oy = NEIGHBOR_Y[dir]
                        for (by in 0 until sy) for (bx in 0 until sx)
                            gfx.textPixel(x0 + dx + px * sx + bx + ox, y0 + dy + py * sy + by + oy, s.outlineColor)
                    }
                }
            }
            if (!s.outlineOnly) for (py in 0 until glyphH) for (px in 0 until glyphW)
                if (pixel(px, py)) block(s, x0 + dx + px * sx, y0 + dy + py * sy, s.fg)
        }
        // The underline is drawn on glyph row 5, scaled, across the full cell width.
        if (s.underline) for (px in x0 until x0 + w * sx) gfx.textPixel(px, y0 + dy + 5 * sy, s.fg)

        // Recorded for decorations too, so a following 0x0B positions relative to this cell.
        s.lastCharX = x0; s.lastCharY = y0
        if (!decoration) {
            s.cx += w * sx
            if (s.cx > s.right) s.right = s.cx
            // The delay applies after every normal character, not after decorations.
            if (s.delay > 0) waitFrames(s.delay)
        }
    }

    private fun block(s: State, x: Int, y: Int, col: Int) {
        for (by in 0 until s.scaleY) for (bx in 0 until s.scaleX) {
            // Stripey keeps only the top-left pixel of each scaled block, so it has no effect at
            // scale 1.
            if (s.stripey && (bx > 0 || by > 0)) continue
            gfx.textPixel(x + bx, y + by, col)
        }
    }

    private fun drawOneOff(s: State, rows: IntArray, padded: Boolean) {
        // The padded variants shift by one pixel only when padding is on. There is no wrap check
        // or delay, and the advance is always 8*scaleX.
        val x0 = s.cx + if (padded && s.padding) 1 else 0
        val y0 = s.cy + if (padded && s.padding) 1 else 0
        for (py in 0 until 8) for (px in 0 until 8)
            if (rows[py] shr px and 1 != 0) block(s, x0 + px * s.scaleX, y0 + py * s.scaleY, s.fg)
        s.lastCharX = s.cx; s.lastCharY = s.cy
        s.cx += 8 * s.scaleX
        if (s.cx > s.right) s.right = s.cx
    }

    private inner class State(x: Int, y: Int, col: Int) {
        var cx = x; var cy = y; var homeX = x; var homeY = y; var right = x
        var fg = col and 0x0F; var bg = 0; var solid = false
        var padding = true; var wide = false; var tall = false; var stripey = false
        var invert = false; var underline = false; var customFont = false
        var outlineColor = -1; var outlineMask = 0; var outlineOnly = false
        var charW = 4; var charW2 = 8; var charH = 6; var tabW = 16
        var offsetX = 0; var offsetY = 0; var wrapX = -1; var delay = 0
        var lastCharX = x; var lastCharY = y

        init {
            // Bit 0 enables the override, and bits 1–7 then set each flag on or off. A nibble of 0
            // keeps the default. For example, a high nibble of 3 at 0x5F5A gives tabW 12.
            val flags = ram.get(0x5F58)
            if (flags and 1 != 0) {
                padding = flags and 2 != 0
                wide = flags and 4 != 0
                tall = flags and 8 != 0
                solid = flags and 16 != 0
                invert = flags and 32 != 0
                stripey = flags and 64 != 0
                customFont = flags and 128 != 0
                fun nib(addr: Int, shift: Int, set: (Int) -> Unit) {
                    val v = (ram.get(addr) shr shift) and 15
                    if (v != 0) set(v)
                }
                nib(0x5F59, 0) { charW = it }
                nib(0x5F59, 4) { charH = it }
                nib(0x5F5A, 0) { charW2 = it }
                nib(0x5F5A, 4) { tabW = 4 + (it - 1) * 4 }
                nib(0x5F5B, 0) { offsetX = it }
                nib(0x5F5B, 4) { offsetY = it }
            }
        }

        val scaleX get() = if (wide) 2 else 1
        val scaleY get() = if (tall) 2 else 1
        fun height(): Int = if (customFont) ram.get(0x5602) else charH
        /**
         * Reads the current font and scale, so a font or tall change mid-line alters the step of
         * the next newline.
         */
        val lineHeight: Int get() = height() * scaleY
        fun newline() { cx = homeX; cy += lineHeight }
    }

    companion object {
        // Neighbour offsets for the outline mask, indexed by bit
        private val NEIGHBOR_X = intArrayOf(-1, 0, 1, -1, 1, -1, 0, 1)
        private val NEIGHBOR_Y = intArrayOf(-1, -1, -1, 0, 0, 1, 1, 1)

        /** Parameter digit: '0'–'9' = 0–9, 'a'–'v' / 'A'–'V' = 10–31, anything else = 0. */
        fun paramDigit(c: Char): Int = when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'v' -> c - 'a' + 10
            in 'A'..'V' -> c - 'A' + 10
            else -> 0
        }

        /** Hex digit: '0'–'9' = 0–9, 'a'–'f' / 'A'–'F' = 10–15, anything else = 0. */
        fun hexDigit(c: Char): Int = when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> 0
        }
    }
}
