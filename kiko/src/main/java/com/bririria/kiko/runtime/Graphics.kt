package com.bririria.kiko.runtime

import kotlin.math.abs

/**
 * The bitmapped display, drawn entirely in guest RAM like the real PICO-8 (the
 * screen IS a region of the 64 KB RAM). ARGB8888 output; palette BASE/EXTENDED
 * are the canonical PICO-8 palettes.
 */
class Graphics(private val ram: Ram) {

    // Engine fast-path cache - re-read from RAM once per draw call by load().
    // Draw ops operate on (x - camX). clip* are the EFFECTIVE rect (screen-space).
    private var camX = 0; private var camY = 0
    private var clipX0 = 0; private var clipY0 = 0; private var clipX1 = 128; private var clipY1 = 128
    private var fill = 0                 // 16-bit fill pattern (0 = solid)
    private var fillTransparent = false  // ON -> pattern pixels are left untouched
    private var fillSprites = false      // 0x5F33 bit 1: the fill pattern also applies to sprites
    private var fillGlobal = false       // 0x5F33 bit 2: shape colours go through the 0x5F60 remap table
    private var invert = false           // advanced fill inverts the shape

    // Where the cartridge currently wants its pixels and its map.
    private var gfxBase = 0             // sprite/spritesheet source area
    private var screenBase = 0x6000     // write target (and default display)
    private var mapBase = 0x2000        // tile map origin (wraps at mapRegionEnd)
    private var mapWidth = 128          // tiles per row (0x5F57, 0 reads as 256)
    private var mapHeight = 64          // rows in the region, derived from the width
    private var mapRegionStart = 0x1000     // where the tile grid wraps
    private var mapRegionEnd = 0x3000

    private var lineX = 0; private var lineY = 0; private var lineValid = false

    // Fraction bits of tline's texture coordinates, set by tlinePrecision().
    private var tlinePrecision = 13

    /** Cold start: reset the draw state in RAM. */
    fun reset() {
        // Clear the draw-state block (palettes, clip, pen, camera, fill, ...).
        ram.fill(0x5F00, 0, 128)
        resetPalettes()
        resetClip()
        ram.set(0x5F25, 0x06) // default pen colour
        ram.set(0x5F54, 0)    // sprite sheet at 0x0000
        ram.set(0x5F55, 0x60) // screen at 0x6000
        ram.set(0x5F56, 0x20) // map at 0x2000
        ram.set(0x5F57, 0x80) // 128-tile map rows
        lineValid = false
        tlinePrecision = 13
    }

    /**
     * Pull the volatile draw state out of RAM ONCE at the start of each draw
     * call, so the hot per-pixel loops run on plain fields instead of
     * re-reading RAM per pixel.
     */
    private fun load() {
        camX = ram.peek2(0x5F28); camY = ram.peek2(0x5F2A)
        clipX0 = ram.get(0x5F20); clipY0 = ram.get(0x5F21)
        // The clip far edge is capped at 128 so a hand-poked larger value cannot make plot write
        // past the screen rows.
        clipX1 = minOf(ram.get(0x5F22), 128); clipY1 = minOf(ram.get(0x5F23), 128)

        // Fill pattern and its mode flags.
        fill = ram.get(0x5F31) or (ram.get(0x5F32) shl 8)
        val fillFlags = ram.get(0x5F33)
        fillTransparent = (fillFlags and 0x01) != 0
        fillSprites = (fillFlags and 0x02) != 0
        fillGlobal = (fillFlags and 0x04) != 0
        invert = false

        // Invalid pages fall back to 0 for the sheet and 0x60 for the screen, so a bad poke cannot
        // point drawing outside these pages.
        gfxBase = videoBase(ram.get(0x5F54), 0)
        screenBase = videoBase(ram.get(0x5F55), 96)
        loadMap()
    }

    // Only a few pages are valid video bases; anything else falls back to the
    // default page.
    private fun videoBase(value: Int, fallback: Int): Int = when (value) {
        // Only page 0, 0x60 and the upper pages 0x80..0xE0 are accepted, each an 8 KiB aligned
        // block.
        0, 96, 128, 160, 192, 224 -> value shl 8
        else -> fallback shl 8
    }

    private fun loadMap() {
        // Pages 0x30-0x3F mirror 0x10-0x1F. Pages at or above 0x80 map upper RAM;
        // otherwise the map lives in the 0x1000-0x3000 region, defaulting to 0x2000.
        val page = ram.get(0x5F56)
        val resolved = if (page in 0x30..0x3F) page - 0x20 else page
        // Pages 0x80 and above use the page as-is; pages in 0x10..0x2F stay, and any other low
        // page falls back to 0x2000, so the map never starts below 0x1000 or in the sprite-flag
        // area.
        mapBase = if (resolved >= 0x80) resolved shl 8 else (if (resolved in 0x10..0x2F) resolved else 0x20) shl 8
        val width = ram.get(0x5F57)
        mapWidth = if (width == 0) 256 else width
        mapRegionStart = if (resolved >= 0x80) mapBase else 0x1000
        mapRegionEnd = if (resolved >= 0x80) 0x10000 else 0x3000
        // Height is whatever fits in the wrap region: 0x2000 bytes / 128 = 64 rows; a 256-wide map
        // in upper RAM at 0x8000 gives 0x8000 / 256 = 128 rows.
        mapHeight = (mapRegionEnd - mapRegionStart) / mapWidth
    }

    // A colour argument sets the pen. When 0x5F34 bit 0 is set and the argument
    // has bit 0x1000_0000, it also carries a fill pattern and its flags.
    private fun pen(colBits: Int?): Int {
        if (colBits == null) return ram.get(0x5F25)
        val col = (colBits shr 16) and 0xff
        val modifiers = ram.get(0x5F34)
        // Only when the 0x5F34 bit 0 switch is on does bit 0x1000_0000 turn the colour argument
        // into a fill spec; otherwise the high bits are ignored and only the colour byte (bits
        // 16..23) is used.
        if ((modifiers and 1) != 0 && (colBits and 0x1000_0000) != 0) {
            // The fill is written back to RAM as well as the cache so later calls that only load()
            // still see the pattern set by this argument.
            ram.poke2(0x5F31, colBits and 0xffff)
            ram.set(0x5F33, (colBits shr 24) and 0x07)
            fill = colBits and 0xffff
            fillTransparent = (colBits and 0x0100_0000) != 0
            fillSprites = (colBits and 0x0200_0000) != 0
            fillGlobal = (colBits and 0x0400_0000) != 0
            // Inversion needs both 0x5F34 bit 1 and the argument's 0x0800_0000 bit, and is never
            // stored in RAM, so it lasts only for this draw call; load() clears it again on the
            // next.
            invert = (modifiers and 2) != 0 && (colBits and 0x0800_0000) != 0
        }
        ram.set(0x5F25, col)
        return col
    }

    fun resetPalettes() {
        for (i in 0 until 16) {
            ram.set(0x5F00 + i, i)
            ram.set(0x5F10 + i, i)
            // Fill colors remap one pixel to its 4-bit primary and 4-bit
            // secondary.
            ram.set(0x5F60 + i, i or (i shl 4))
        }
        // Colour 0 starts transparent (bit 0x10) while mapping to itself, matching
        // resetTransparency().
        ram.set(0x5F00, 0x10)
    }

    /**
     * pal c0,c1,p:
     *   p=1 sets the display palette (bit 0x80 selects the extended colours).
     *   p=2 sets the fill remap table entry (primary + secondary nibbles).
     *   anything else sets the draw palette, keeping its transparency bit 0x10.
     */
    fun pal(c0: Int, c1: Int, p: Int) {
        val i = c0 and 15
        when (p) {
            1 -> ram.set(0x5F10 + i, c1 and 0x8F)
            2 -> ram.set(0x5F60 + i, c1 and 0xFF)
            else -> ram.set(0x5F00 + i, (ram.get(0x5F00 + i) and 0x10) or (c1 and 15))
        }
    }

    fun resetPalette(p: Int) {
        for (i in 0 until 16) when (p) {
            1 -> ram.set(0x5F10 + i, i)
            2 -> ram.set(0x5F60 + i, i or (i shl 4))
            else -> ram.set(0x5F00 + i, (ram.get(0x5F00 + i) and 0x10) or i)
        }
    }

    fun palt(c: Int, transparent: Boolean) {
        val i = c and 15
        // Keeps the low nibble mapping, replacing only the transparency bit.
        ram.set(0x5F00 + i, (ram.get(0x5F00 + i) and 15) or (if (transparent) 0x10 else 0))
    }

    fun resetTransparency() {
        for (i in 0 until 16) palt(i, i == 0)
    }

    /** palt with a 16-bit bitmask: bit (0x8000 shr i) decides transparency for i. */
    fun paltBits(bits: Int) {
        // Bit 15 belongs to colour 0: e.g. 0x8000 makes only colour 0 transparent.
        for (i in 0 until 16) palt(i, (bits shr (15 - i)) and 1 == 1)
    }

    /** clip x,y,w,h [,clipPrevious].  (clamped to the 0..128 system maximum). */
    fun clip(x: Int, y: Int, w: Int, h: Int, intersect: Boolean = false) {
        var x0 = x.coerceIn(0, 128); var y0 = y.coerceIn(0, 128)
        var x1 = (x + w).coerceIn(0, 128); var y1 = (y + h).coerceIn(0, 128)
        if (intersect) {
            // Intersecting reads the current clip straight from RAM, so it works without a prior
            // load().
            x0 = maxOf(x0, ram.get(0x5F20)); y0 = maxOf(y0, ram.get(0x5F21))
            x1 = minOf(x1, ram.get(0x5F22)); y1 = minOf(y1, ram.get(0x5F23))
        }
        ram.set(0x5F20, x0); ram.set(0x5F21, y0)
        // The far edge is never below the near edge, so an empty or inverted request gives a
        // zero-size clip rather than a negative one.
        ram.set(0x5F22, maxOf(x0, x1)); ram.set(0x5F23, maxOf(y0, y1))   // clip1=0x5F22/0x5F23
    }

    fun resetClip() = clip(0, 0, 128, 128)

    /** camera x,y. */
    fun camera(x: Int, y: Int) { ram.poke2(0x5F28, x); ram.poke2(0x5F2A, y) }

    /** color c - set the draw (pen) color. */
    fun color(c: Int) { ram.set(0x5F25, c and 0xFF) }

    /** Set the pen from a packed colour argument (see pen). */
    fun colorBits(colBits: Int) { pen(colBits) }

    /** cursor x,y - the text cursor used by print. */
    fun cursor(x: Int, y: Int) { ram.set(0x5F26, x); ram.set(0x5F27, y) }

    /** A fillp argument has one 16-bit pattern plus the low flag bits. */
    fun fillp(p: Int) {
        // The pattern lives in the upper 16 bits; bits 15, 14 and 13 of the argument become flag
        // bits 0, 1 and 2 (transparent, sprites, global).
        ram.poke2(0x5F31, p shr 16)
        // E.g. p = 0x5A5A_8000 stores pattern 0x5A5A with only the transparent flag set.
        ram.set(0x5F33, ((p shr 15) and 1) or ((p shr 13) and 2) or ((p shr 11) and 4))
    }

    // ---- screen pixels (nibble-packed: even x = low nibble, index = y*64 + (x shr 1)). ----
    /** Read the display pixel (what pget does on screen). */
    fun screenPixel(x: Int, y: Int): Int {
        if (x !in 0..127 || y !in 0..127) return 0
        val byte = ram.get(screenBase + y * 64 + (x shr 1))
        return if ((x and 1) == 0) byte and 0xF else byte shr 4
    }

    private fun setScreenPixel(x: Int, y: Int, c: Int) {
        val i = screenBase + y * 64 + (x shr 1)
        val byte = ram.get(i)
        ram.set(i, if ((x and 1) == 0) (byte and 0xF0) or c else (byte and 0x0F) or (c shl 4))
    }

    // ---- internal primitives (operate on screen-space SX/SY via the load() cache) ----

    /** Dither/advanced fill: is pixel (sx, sy) inside the current 4x4 pattern? */
    private fun patternBit(sx: Int, sy: Int) =
        fill != 0 && (fill shr (15 - ((sy and 3) * 4 + (sx and 3)))) and 1 != 0

    /** The single pixel atom: clip-test, color through the draw palette, dither. */
    private fun plot(sx: Int, sy: Int, col: Int) {
        if (sx !in clipX0 until clipX1 || sy !in clipY0 until clipY1) return
        var primary = ram.get(0x5F00 + (col and 0xF)) and 0xF
        var secondary = ram.get(0x5F00 + ((col shr 4) and 0xF)) and 0xF
        // With global fill the 0x5F60 table supplies both nibbles, replacing the colour's own
        // secondary nibble.
        if (fillGlobal) {
            val remap = ram.get(0x5F60 + primary)
            primary = remap and 0xF
            secondary = remap shr 4
        }
        // Pattern pixels either get the secondary colour or, in transparent mode, are left
        // untouched.
        if (patternBit(sx, sy)) {
            if (fillTransparent) return
            primary = secondary
        }
        setScreenPixel(sx, sy, primary)
    }

    /** One clipped horizontal run through plot(). */
    private fun hspan(x0: Int, x1: Int, sy: Int, col: Int) {
        if (sy !in clipY0 until clipY1) return
        // Endpoints may be given in either order; a span fully off-clip makes a > b so the loop
        // draws nothing.
        val a = maxOf(minOf(x0, x1), clipX0); val b = minOf(maxOf(x0, x1), clipX1 - 1)
        for (x in a..b) plot(x, sy, col)
    }

    /** Run endpoints pack into one Long so spans can be returned AND cached. */
    private fun span(a: Int, b: Int): Long = (a.toLong() shl 32) or (b.toLong() and 0xFFFFFFFF)

    // ---- public ops (work in world space) ----

    /** cls c - fill the whole screen with color, reset the clip and home the cursor. */
    fun cls(col: Int) {
        load(); val c = col and 15
        // One byte holds two pixels, so the colour is duplicated into both nibbles; 8192 bytes
        // cover 128x128.
        ram.fill(screenBase, c or (c shl 4), 8192)
        resetClip(); cursor(0, 0)
    }

    /** pset x,y [col]. */
    fun pset(x: Int, y: Int, col: Int?) {
        load(); plot(x - camX, y - camY, pen(col))
    }

    /** pget x,y. */
    fun pget(x: Int, y: Int): Int {
        load(); val sx = x - camX; val sy = y - camY
        // Bounds are checked on the camera-shifted position, and the fallback byte comes from
        // 0x5F5B.
        if (sx !in 0..127 || sy !in 0..127) return outOfBounds(0x5F5B)
        return screenPixel(sx, sy)
    }

    // Out-of-range reads give 0, or the byte at addr when 0x5F36 bit 4 is set.
    private fun outOfBounds(addr: Int) =
        if (ram.get(0x5F36) and 0x10 != 0) ram.get(addr) else 0

    /** line x0,y0,x1,y1  (Bresenham); updates the lineto state to (x1,y1). */
    fun line(x0: Int, y0: Int, x1: Int, y1: Int, col: Int?) {
        load(); val c = pen(col)
        var curX = x0 - camX; var curY = y0 - camY
        val endX = x1 - camX; val endY = y1 - camY
        // Standard Bresenham with dy kept negative so one err term drives both axes; the loop ends
        // exactly at the endpoint.
        val dx = abs(endX - curX); val dy = -abs(endY - curY)
        val sx = if (curX < endX) 1 else -1; val sy = if (curY < endY) 1 else -1
        var err = dx + dy
        while (true) {
            plot(curX, curY, c)
            if (curX == endX && curY == endY) break
            val e2 = 2 * err
            if (e2 >= dy) { err += dy; curX += sx }
            if (e2 <= dx) { err += dx; curY += sy }
        }
        // The stored point is in world space, so a later lineTo is again shifted by the camera.
        lineX = x1; lineY = y1; lineValid = true    // a bare line updates lineto
    }

    /** lineto x,y [col] - line from the current path point to (x,y). The first call
     *  just sets the point (draws nothing). */
    fun lineTo(x: Int, y: Int, col: Int?) {
        // The first call with no path only records the point.
        if (lineValid) line(lineX, lineY, x, y, col) else { lineX = x; lineY = y; lineValid = true }
    }

    /** line (no args) - reset the lineto path. */
    fun resetLine() { lineValid = false }

    /** rect x0,y0,x1,y1 [filled] */
    fun rect(x0: Int, y0: Int, x1: Int, y1: Int, col: Int?, filled: Boolean) {
        load(); val c = pen(col)
        val l = minOf(x0, x1) - camX; val r = maxOf(x0, x1) - camX
        val t = minOf(y0, y1) - camY; val b = maxOf(y0, y1) - camY
        if (filled) {
            if (!invert) {
                val s = span(l, r)
                for (yy in maxOf(t, clipY0)..minOf(b, clipY1 - 1))
                    hspan(s.toInt(), (s shr 32).toInt(), yy, c)
            } else for (yy in clipY0 until clipY1) {
                // Inverted fill paints everything in the clip outside the shape.
                val s = if (yy in t..b) span(l, r) else null
                if (s == null) hspan(clipX0, clipX1 - 1, yy, c)
                else {
                    val sl = s.toInt(); val sr = (s shr 32).toInt()
                    // Each side is drawn only if any clip column remains beyond the shape edge.
                    if (sr > clipX0) hspan(clipX0, sr - 1, yy, c)
                    if (sl < clipX1 - 1) hspan(sl + 1, clipX1 - 1, yy, c)
                }
            }
        } else {
            hspan(l, r, t, c); hspan(l, r, b, c)
            // The side loop skips the top and bottom rows, which the two spans already drew.
            for (y in (t + 1) until b) { plot(l, y, c); plot(r, y, c) }
        }
    }

    // ---- round-rect / circle (integer-pixel extents) ----

    /** Depth of the round-rect corner inset for a row or column [i] pixels from an edge. */
    private fun rrectInset(r: Int, i: Int): Int {
        // Rows at or past the radius from both edges have no inset; e.g. r=4, i=0 gives d=4, h=0,
        // inset 4.
        val d = r - i
        if (d <= 0) return 0
        val h = kotlin.math.sqrt((r * r - d * d).toDouble())
        return r - (h + 0.5).toInt()
    }

    // rrect x,y,w,h,r [filled] - integer-pixel rounded rect.
    fun rrect(x: Int, y: Int, w: Int, h: Int, r: Int, col: Int?, filled: Boolean) {
        load(); val c = pen(col)
        if (w <= 0 || h <= 0) return
        // The radius is capped at half the shorter side so opposite corners never cross.
        val rr = r.coerceIn(0, minOf(w, h) / 2)
        val l = x - camX; val t = y - camY
        val right = l + w - 1; val bottom = t + h - 1
        fun xl(yy: Int) = l + rrectInset(rr, minOf(yy - t, bottom - yy))
        fun xr(yy: Int) = right - rrectInset(rr, minOf(yy - t, bottom - yy))
        if (filled) {
            if (!invert) {
                for (yy in maxOf(t, clipY0)..minOf(bottom, clipY1 - 1)) {
                    val s = span(xl(yy), xr(yy))
                    hspan(s.toInt(), (s shr 32).toInt(), yy, c)
                }
            } else for (yy in clipY0 until clipY1) {
                val s = if (yy in t..bottom) span(xl(yy), xr(yy)) else null
                if (s == null) hspan(clipX0, clipX1 - 1, yy, c)
                else {
                    val sl = s.toInt(); val sr = (s shr 32).toInt()
                    if (sr > clipX0) hspan(clipX0, sr - 1, yy, c)
                    if (sl < clipX1 - 1) hspan(sl + 1, clipX1 - 1, yy, c)
                }
            }
        } else {
            // one plot pair per row, then per column
            for (j in 0 until h) {
                // Measured from the nearer edge, so both ends of the rect get the same corner
                // curve.
                val inset = rrectInset(rr, minOf(j, h - 1 - j))
                plot(l + inset, t + j, c); plot(right - inset, t + j, c)
            }
            for (i in 0 until w) {
                val inset = rrectInset(rr, minOf(i, w - 1 - i))
                plot(l + i, t + inset, c); plot(l + i, bottom - inset, c)
            }
        }
    }

    // circ cx,cy,r [filled] - eight-segment Bresenham.
    fun circ(cx: Int, cy: Int, r: Int, col: Int?, filled: Boolean) {
        load(); val c = pen(col)
        // A negative radius draws nothing; radius 0 plots just the centre.
        if (r < 0) return
        val x0 = cx - camX; val y0 = cy - camY
        if (filled) {
            // first pass: half-width per scanline, then fill symmetric spans
            val ext = IntArray(r + 1)
            var x = r; var y = 0; var err = 1 - r
            while (x >= y) {
                // Each step records a point and its mirror, keeping the widest x seen for that
                // row.
                ext[y] = maxOf(ext[y], x); ext[x] = maxOf(ext[x], y)
                y++
                if (err < 0) err += 2 * y + 1 else { x--; err += 2 * (y - x) + 1 }
            }
            val top = y0 - r; val bot = y0 + r
            if (!invert) {
                for (yy in maxOf(top, clipY0)..minOf(bot, clipY1 - 1)) {
                    val s = span(x0 - ext[abs(yy - y0)], x0 + ext[abs(yy - y0)])
                    hspan(s.toInt(), (s shr 32).toInt(), yy, c)
                }
            } else for (yy in clipY0 until clipY1) {
                val s = if (yy in top..bot) span(x0 - ext[abs(yy - y0)], x0 + ext[abs(yy - y0)]) else null
                if (s == null) hspan(clipX0, clipX1 - 1, yy, c)
                else {
                    val sl = s.toInt(); val sr = (s shr 32).toInt()
                    if (sr > clipX0) hspan(clipX0, sr - 1, yy, c)
                    if (sl < clipX1 - 1) hspan(sl + 1, clipX1 - 1, yy, c)
                }
            }
        } else {
            var x = r; var y = 0; var err = 1 - r
            while (x >= y) {
                plot(x0 + x, y0 + y, c); plot(x0 - x, y0 + y, c)
                plot(x0 + x, y0 - y, c); plot(x0 - x, y0 - y, c)
                plot(x0 + y, y0 + x, c); plot(x0 - y, y0 + x, c)
                plot(x0 + y, y0 - x, c); plot(x0 - y, y0 - x, c)
                y++
                if (err < 0) err += 2 * y + 1 else { x--; err += 2 * (y - x) + 1 }
            }
        }
    }

    // oval x0,y0,x1,y1 [filled] - ellipse inscribed in the box.
    fun oval(x0: Int, y0: Int, x1: Int, y1: Int, col: Int?, filled: Boolean) {
        load(); val c = pen(col)
        val l = minOf(x0, x1) - camX; val r = maxOf(x0, x1) - camX
        val t = minOf(y0, y1) - camY; val b = maxOf(y0, y1) - camY
        // Centre and radii are fractional so even-sized boxes are centred between pixels; e.g.
        // l=0, r=5 gives centre 2.5, radius 2.5.
        val cxf = (l + r) / 2.0; val cyf = (t + b) / 2.0
        val rx = (r - l) / 2.0; val ry = (b - t) / 2.0
        if (filled) {
            if (!invert) {
                for (yy in maxOf(t, clipY0)..minOf(b, clipY1 - 1)) {
                    val s = ovalRowSpan(ry, cyf, rx, cxf, yy)
                    hspan(s.toInt(), (s shr 32).toInt(), yy, c)
                }
            } else for (yy in clipY0 until clipY1) {
                val s = if (yy in t..b) ovalRowSpan(ry, cyf, rx, cxf, yy) else null
                if (s == null) hspan(clipX0, clipX1 - 1, yy, c)
                else {
                    val sl = s.toInt(); val sr = (s shr 32).toInt()
                    if (sr > clipX0) hspan(clipX0, sr - 1, yy, c)
                    if (sl < clipX1 - 1) hspan(sl + 1, clipX1 - 1, yy, c)
                }
            }
        } else {
            // scanning rows alone leaves gaps on steep arcs; scan every column too
            for (yy in t..b) {
                val s = ovalRowSpan(ry, cyf, rx, cxf, yy)
                plot(s.toInt(), yy, c); plot((s shr 32).toInt(), yy, c)
            }
            for (xx in l..r) {
                // A zero-width box would divide by zero, so the column is treated as the centre.
                val rel = if (rx == 0.0) 0.0 else (xx - cxf) / rx
                val dy = ry * kotlin.math.sqrt(maxOf(0.0, 1 - rel * rel))
                plot(xx, (cyf - dy + 0.5).toInt(), c); plot(xx, (cyf + dy + 0.5).toInt(), c)
            }
        }
    }

    // ---- sprites ----

    /** sget x,y - read a sprite-sheet pixel. */
    fun sget(x: Int, y: Int): Int {
        if (x !in 0..127 || y !in 0..127) return outOfBounds(0x5F59)
        val byte = spriteByte(ram, gfxBase(), y, x)
        return if ((x and 1) == 0) byte and 0xF else byte shr 4
    }
    // The sprite sheet base straight from RAM, without the load() cache.
    private fun gfxBase() = videoBase(ram.get(0x5F54), 0)
    /**
     * Takes the base explicitly so sget can read from RAM without load().
     */
    private fun spriteByte(ram: Ram, base: Int, y: Int, x: Int) = ram.get(base + y * 64 + (x shr 1))
    private fun sheetPixel(x: Int, y: Int): Int {
        // Reads beyond the 128x128 sheet give colour 0 rather than touching other RAM.
        if (x !in 0..127 || y !in 0..127) return 0
        val byte = ram.get(gfxBase + y * 64 + (x shr 1))
        return if ((x and 1) == 0) byte and 0xF else byte shr 4
    }

    /** sset x,y [col] - write a sprite-sheet pixel through the draw palette. */
    fun sset(x: Int, y: Int, col: Int?) {
        if (x !in 0..127 || y !in 0..127) return
        val c = ram.get(0x5F00 + (pen(col) and 0xF)) and 0xF
        val i = gfxBase() + y * 64 + (x shr 1)
        val byte = ram.get(i)
        ram.set(i, if ((x and 1) == 0) (byte and 0xF0) or c else (byte and 0x0F) or (c shl 4))
    }

    /** Apply the draw palette + transparency + fill to a source pixel and plot it.
     *  Transparent pixels (or the fillp-transparent hole) are skipped. */
    private fun blit(sx: Int, sy: Int, c: Int) {
        if (sx !in clipX0 until clipX1 || sy !in clipY0 until clipY1) return
        val mapped = ram.get(0x5F00 + c)
        // Sprites honour palt transparency, unlike plot which ignores bit 0x10.
        if (mapped and 0x10 != 0) return                 // palette transparency
        var out = mapped and 0xF
        // The fill pattern only affects sprites when 0x5F33 bit 1 is set, and then always goes
        // through the 0x5F60 table.
        if (fillSprites) {
            val remap = ram.get(0x5F60 + out)
            if (patternBit(sx, sy)) {
                if (fillTransparent) return
                out = remap shr 4
            } else out = remap and 0xF
        }
        setScreenPixel(sx, sy, out)
    }

    /** spr n, x, y [w h] [flipX flipY] - draw sprite n; w/h are the size in pixels. */
    fun spr(n: Int, x: Int, y: Int, w: Int, h: Int, flipX: Boolean, flipY: Boolean) {
        load()
        drawSprite(n, x - camX, y - camY, w, h, flipX, flipY)
    }

    private fun drawSprite(
        n: Int,
        dx: Int,
        dy: Int,
        w: Int,
        h: Int,
        flipX: Boolean,
        flipY: Boolean,
    ) {
        // The sheet is 16 sprites of 8x8 per row; n=17 starts at sheet pixel (8,8).
        val sx = (n and 15) * 8; val sy = ((n shr 4) and 15) * 8
        for (j in 0 until h) {
            val py = if (flipY) h - 1 - j else j
            for (i in 0 until w) {
                val px = if (flipX) w - 1 - i else i
                blit(dx + i, dy + j, sheetPixel(sx + px, sy + py))
            }
        }
    }

    /** sspr sx,sy,sw,sh, dx,dy [dw dh] [flipX flipY] - stretch/copy a sheet-space
     *  rect to a screen rect. Nearest-neighbor; a negative dw/dh also flips. */
    fun sspr(
        sx: Int,
        sy: Int,
        sw: Int,
        sh: Int,
        dx: Int,
        dy: Int,
        dw: Int,
        dh: Int,
        flipX: Boolean,
        flipY: Boolean,
    ) {
        load()
        // Degenerate source or destination sizes draw nothing.
        if (dw == 0 || dh == 0 || sw == 0 || sh == 0) return
        var wpx = dw; var hpx = dh
        var fx = flipX; var fy = flipY
        var ox = dx - camX; var oy = dy - camY
        // A negative destination width draws leftward from dx: the origin moves back and the flip
        // toggles.
        if (wpx < 0) { wpx = -wpx; ox -= wpx; fx = !fx }
        if (hpx < 0) { hpx = -hpx; oy -= hpx; fy = !fy }
        // Rows and columns are pre-clipped so off-screen stretch work is skipped.
        for (j in maxOf(0, clipY0 - oy) until minOf(hpx, clipY1 - oy)) {
            // Long keeps j*sh from overflowing for large sizes; e.g. sh=8, hpx=16 maps rows 0,1 to
            // source row 0.
            val v = (j.toLong() * sh / hpx).toInt(); val py = if (fy) sh - 1 - v else v
            for (i in maxOf(0, clipX0 - ox) until minOf(wpx, clipX1 - ox)) {
                val u = (i.toLong() * sw / wpx).toInt(); val px = if (fx) sw - 1 - u else u
                blit(ox + i, oy + j, sheetPixel(sx + px, sy + py))
            }
        }
    }

    // ---- map ----

    private fun mapAddr(cx: Int, cy: Int): Int {
        if (cx !in 0 until mapWidth || cy !in 0 until mapHeight) return -1
        // The offset is measured from the region start and taken modulo the region size, so a map
        // base past the start wraps back to the region's start instead of running off its end;
        // e.g. base 0x2000, 128-wide, row 40 gives 0x1000 + (0x1000 + 5120) % 0x2000 = 0x2400.
        val offset = mapBase - mapRegionStart + cy * mapWidth + cx
        return mapRegionStart + (offset % (mapRegionEnd - mapRegionStart))
    }

    fun mget(x: Int, y: Int): Int { loadMap(); val a = mapAddr(x, y); return if (a < 0) outOfBounds(0x5F5A) else ram.get(a) }

    fun mset(x: Int, y: Int, v: Int) { loadMap(); val a = mapAddr(x, y); if (a >= 0) ram.set(a, v) }

    /** The currently mapped tilemap size in tiles. Re-reads the 0x5F56/0x5F57
     * selectors and derives the height from the wrapped region. */
    fun mapSize(): Pair<Int, Int> {
        loadMap()
        return mapWidth to mapHeight
    }

    /** map cx, cy, sx, sy, cw, ch [layers] - draw the cel rect to screen (sx,sy).
     *  A non-zero layers value needs all of its bits set in the tile's sprite flags. */
    fun map(cx: Int, cy: Int, sx: Int, sy: Int, cw: Int, ch: Int, layers: Int) {
        load()
        val py = sy - camY; val px = sx - camX
        // Tight tile range from the clip so we never iterate off-clip.
        for (j in (clipY0 - py - 7).floorDiv(8).coerceAtLeast(0) until minOf(ch, (clipY1 - py - 1).floorDiv(8) + 1)) {
            val dy = py + j * 8
            if (dy + 8 <= clipY0 || dy >= clipY1) continue
            for (i in (clipX0 - px - 7).floorDiv(8).coerceAtLeast(0) until minOf(cw, (clipX1 - px - 1).floorDiv(8) + 1)) {
                val dx = px + i * 8
                if (dx + 8 <= clipX0 || dx >= clipX1) continue
                val a = mapAddr(cx + i, cy + j); if (a < 0) continue
                val tile = ram.get(a)
                if (drawsTile(tile, layers)) drawSprite(tile, dx, dy, 8, 8, false, false)
            }
        }
    }

    // Tile 0 is skipped unless 0x5F36 bit 3 is set; otherwise every bit of
    // layers must be set in the tile's sprite flags (0 draws all).
    private fun drawsTile(tile: Int, layers: Int): Boolean {
        if (tile == 0 && ram.get(0x5F36) and 0x08 == 0) return false
        // Sprite flags live at 0x3000, one byte per tile.
        return layers == 0 || (ram.get(0x3000 + tile) and layers) == layers
    }

    /** Set the number of fraction bits in tline's texture coordinates (0..31). */
    fun tlinePrecision(bits: Int) {
        tlinePrecision = bits.coerceIn(0, 31)
    }

    /** tline - textured line on the map. Walks screen x0,y0->x1,y1 stepping the map
     *  texture coord by (mdx,mdy) per pixel; the visible tile is the map cell under the
     *  stepped coord (>>3), and the pixel is that cell's sprite at the coord's low 3
     *  bits. Tiles are filtered by layers like map. */
    fun tline(x0: Int, y0: Int, x1: Int, y1: Int, mx0: Int, my0: Int, mdx: Int, mdy: Int, layers: Int) {
        load()
        // A zero mask byte means 256, so the mask is 255 and the map coordinate wraps every 256
        // cells.
        val maskX = (ram.get(0x5F38).let { if (it == 0) 256 else it } - 1)
        val maskY = (ram.get(0x5F39).let { if (it == 0) 256 else it } - 1)
        val offX = ram.get(0x5F3A); val offY = ram.get(0x5F3B)
        val shift = tlinePrecision
        // Fixed-point texture coords, accumulated in Long so the walk can't
        // overflow Int.
        var mx = mx0.toLong(); var my = my0.toLong()
        var curX = x0 - camX; var curY = y0 - camY
        val endX = x1 - camX; val endY = y1 - camY
        val dx = abs(endX - curX); val dy = -abs(endY - curY)
        val sx = if (curX < endX) 1 else -1; val sy = if (curY < endY) 1 else -1
        var err = dx + dy
        while (true) {
            // With 13 fraction bits, mx=0x4000 is tile pixel 2.
            val tilePxX = (mx shr shift).toInt()
            val tilePxY = (my shr shift).toInt()
            val cellX = ((tilePxX shr 3) and maskX) + offX
            val cellY = ((tilePxY shr 3) and maskY) + offY
            // Off-map cells read as tile 0, which drawsTile skips unless 0x5F36 bit 3 is set.
            val a = mapAddr(cellX, cellY); val tile = if (a < 0) 0 else ram.get(a)
            if (drawsTile(tile, layers)) blit(
                curX, curY,
                sheetPixel((tile and 15) * 8 + (tilePxX and 7), (tile shr 4) * 8 + (tilePxY and 7))
            )
            // The texture advances once per plotted pixel, after drawing it.
            mx += mdx; my += mdy
            if (curX == endX && curY == endY) break
            val e2 = 2 * err
            if (e2 >= dy) { err += dy; curX += sx }
            if (e2 <= dx) { err += dx; curY += sy }
        }
    }

    // ---- text helpers (used by the glyph rasterizer) ----

    internal fun beginText() { load() }

    /** One system-font pixel at world space; clip-tested and drawn through the
     *  draw palette, with no fill pattern. */
    internal fun textPixel(x: Int, y: Int, col: Int) {
        val sx = x - camX; val sy = y - camY
        if (sx !in clipX0 until clipX1 || sy !in clipY0 until clipY1) return
        // Text uses only the draw palette, bypassing fill and transparency.
        setScreenPixel(sx, sy, ram.get(0x5F00 + (col and 0xF)) and 0xF)
    }

    /** Scroll the whole screen up [rows] pixels, bottom filled with color 0 - one
     *  raw 8 KiB block move, no per-pixel pass. */
    fun scroll(rows: Int) {
        if (rows <= 0) return
        load()
        // Rows are 64 bytes; more than 128 rows is capped so the copy length never goes negative
        // and the whole screen clears.
        val shift = minOf(rows, 128) * 64
        ram.copy(screenBase, screenBase + shift, 8192 - shift)
        ram.fill(screenBase + 8192 - shift, 0, shift)
    }

    // ---- display resolve ----

    /** Resolve 128x128 ARGB8888 output through the display palette. */
    fun render(out: IntArray) {
        // The screen page is re-read here since render may run without a draw call first.
        screenBase = videoBase(ram.get(0x5F55), 96)
        // 0x5F2C selects the screen mode: stretches, mirrors, flips and rotations.
        val pal = IntArray(16) { rgbOf(ram.get(0x5F10 + it)) }
        val t = ram.get(0x5F2C)
        // Identity modes: unpack each screen byte straight into two output pixels.
        if (t == 0 || t == 4 || t == 128 || t == 132) {
            var o = 0; var addr = screenBase
            val end = screenBase + 8192
            while (addr < end) {
                // The low nibble is the left pixel of each pair.
                val b = ram.get(addr++); out[o++] = pal[b and 15]; out[o++] = pal[b shr 4]
            }
            return
        }
        for (y in 0 until 128) for (x in 0 until 128) {
            var sx = x
            var sy = y
            when (t) {
                1 -> sx = x / 2
                2 -> sy = y / 2
                3 -> { sx = x / 2; sy = y / 2 }
                5 -> if (x >= 64) sx = 127 - x
                6 -> if (y >= 64) sy = 127 - y
                7 -> { if (x >= 64) sx = 127 - x; if (y >= 64) sy = 127 - y }
                129 -> sx = 127 - x
                130 -> sy = 127 - y
                131 -> { sx = 127 - x; sy = 127 - y }
                133 -> { sx = y; sy = 127 - x }
                134 -> { sx = 127 - x; sy = 127 - y }
                135 -> { sx = 127 - y; sy = x }
                else -> Unit
            }
            out[y * 128 + x] = pal[screenPixel(sx, sy)]
        }
    }

    /** Packed span of the ellipse at row [y]. */
    private fun ovalRowSpan(ry: Double, cy: Double, rx: Double, cx: Double, y: Int): Long {
        val rel = if (ry == 0.0) 0.0 else (y - cy) / ry
        val dx = rx * kotlin.math.sqrt(maxOf(0.0, 1 - rel * rel))
        return span((cx - dx + 0.5).toInt(), (cx + dx + 0.5).toInt())
    }

    companion object {
        fun rgbOf(entry: Int): Int {
            // Bit 0x80 selects the extended palette; only the low nibble indexes it.
            val rgb = if (entry and 0x80 != 0) EXTENDED[entry and 15] else BASE[entry and 15]
            return 0xFF000000.toInt() or rgb
        }

        /** Display palette: the 16 base colours. */
        private val BASE = intArrayOf(
            0x000000, 0x1D2B53, 0x7E2553, 0x008751,     // 0-3
            0xAB5236, 0x5F574F, 0xC2C3C7, 0xFFF1E8,     // 4-7
            0xFF004D, 0xFFA300, 0xFFEC27, 0x00E436,     // 8-11
            0x29ADFF, 0x83769C, 0xFF77A8, 0xFFCCAA,     // 12-15
        )
        /** Extended palette, chosen by bit 0x80 of a display palette entry. */
        private val EXTENDED = intArrayOf(
            0x291814, 0x111D35, 0x422136, 0x125359,
            0x742F29, 0x49333B, 0xA28879, 0xF3EF7D,
            0xBE1250, 0xFF6C24, 0xA8E72E, 0x00B543,
            0x065AB5, 0x754665, 0xFF6E59, 0xFF9D81,
        )
    }
}
