package com.bririria.kiko.runtime

import com.bririria.kiko.lua.Fix
import com.bririria.kiko.lua.Interpreter

/**
 * Host functions exposed to the cart's Lua code: text output, input, sound,
 * memory access and the random number generator.
 */
class Api(
    private val console: FantasyConsole,
    private val gfx: Graphics,
    private val ram: Ram,
) {
    private suspend fun print(a: List<Any?>): List<Any?> {
        val text = Interpreter.tostr(a.getOrNull(0))
        val r: Printer.Result
        val x: Int
        if (a.size <= 2) {
            // print(text [, color]) draws at the cursor (0x5f25 colour, 0x5f26/0x5f27 cursor)
            val col = a.intOrNull(1) ?: ram.get(0x5f25)
            x = ram.get(0x5f26)
            val y = ram.get(0x5f27)
            r = console.printer.print(text, x, y, col, console::waitFrames)
        } else {
            // print(text, x, y [, col])
            val col = a.intOrNull(3) ?: ram.get(0x5f25)
            r =
                console.printer.print(
                    text,
                    a.int(1),
                    a.int(2),
                    col,
                    console::waitFrames,
                )
            // Printing at an explicit position sets the colour but leaves the cursor untouched.
            gfx.color(r.color)
            return int(r.right)
        }
        gfx.color(r.color)
        // After a stopped print the cursor stays on the last drawn line and returns to the saved
        // cursor x.
        if (!r.stopped) {
            var ny = r.lastY + r.lineHeight
            // Once the next line would start below 122, the screen scrolls by the overflow. For
            // example, ny = 128 scrolls 6 rows and puts the cursor at 122.
            val bottom = 122
            // scroll the screen up unless bit 0x40 of 0x5f36 disables it
            if (ny > bottom && (ram.get(0x5f36) and 0x40) == 0) {
                gfx.scroll(ny - bottom)
                ny = bottom
            }
            gfx.cursor(x, ny)
        } else {
            gfx.cursor(ram.get(0x5f26), r.lastY)
        }
        return int(r.right)
    }

    private var rngA = 0
    private var rngB = 0

    private fun inputApi() {
        fn("btn") { a ->
            if (a.isEmpty()) {
                int(console.input.bits())
            } else {
                one(console.input.btn(a.int(0), a.int(1)))
            }
        }
        fn("btnp") { a ->
            if (a.isEmpty()) {
                int(console.input.btnpBits(console.fps))
            } else {
                one(console.input.btnp(a.int(0), a.int(1), console.fps))
            }
        }
    }

    private fun soundApi() {
        proc("sfx") { a ->
            val chan = a.int(1, -1)
            // The message shows the channel number counting from 1, so channel 4 reports "channel
            // 5". Negative channels pass this check, and the default is -1.
            if (chan >= 4) throw LuaError("badn - channel ${chan + 1}")
            val offset = a.int(2, 0)
            val length = a.int(3, 32)
            if (a.intOrNull(0) == -1) {
                console.audio.stop(chan)
            } else {
                console.audio.play(a.int(0), chan, offset, length)
            }
        }
        proc("music") { a ->
            if (a.isEmpty() || a.intOrNull(0) == -1) {
                // music() with no arguments stops with fade 0; music(-1, f) stops with fade f.
                console.audio.musicStop(if (a.isEmpty()) 0 else a.int(1, 0))
            } else {
                console.audio.musicStart(
                    a.int(0),
                    a.int(1, 0),
                    a.int(2, 0x7),
                )
            }
        }
    }

    private fun memoryApi() {
        fn("peek") { a ->
            val addr = a.int(0)
            val n = a.int(1, 1)
            if (n <= 1) {
                int(ram.get(addr))
            } else {
                // Multi-value reads are capped at 8192 results; n of 0 or less still returns one
                // byte.
                List(minOf(n, 8192)) { Fix.fromInt(ram.get(addr + it)) }
            }
        }
        fn("peek2") { a ->
            val addr = a.int(0)
            val n = a.int(1, 1)
            if (n <= 1) {
                int(ram.peek2(addr))
            } else {
                List(minOf(n, 8192)) { Fix.fromInt(ram.peek2(addr + it * 2)) }
            }
        }
        fn("peek4") { a ->
            val addr = a.int(0)
            val n = a.int(1, 1)
            if (n <= 1) {
                num(ram.peek4(addr))
            } else {
                List(minOf(n, 8192)) { ram.peek4(addr + it * 4) }
            }
        }
        proc("poke") { a ->
            if (a[0] is List<*>) {
                val t = a[0] as List<*>
                val v = a.getOrNull(1)
                for (i in t.indices) ram.set(a.int(0) + i, if (v is List<*>) v.intOrNull(i) ?: 0 else (v as? Int) ?: 0)
            } else {
                for (i in 1 until a.size) ram.set(a.int(0) + (i - 1), a.intOrNull(i) ?: 0)
            }
        }
        proc("poke2") { a ->
            if (a[0] is List<*>) {
                val t = a[0] as List<*>
                for (i in t.indices) ram.poke2(a.int(0) + i * 2, a.int(1).toInt())
            } else {
                for (i in 1 until a.size) ram.poke2(a.int(0) + (i - 1) * 2, a.int(i).toInt())
            }
        }
        proc("poke4") { a ->
            if (a[0] is List<*>) {
                val t = a[0] as List<*>
                for (i in t.indices) ram.poke4(a.int(0) + i * 4, a.num(1))
            } else {
                for (i in 1 until a.size) ram.poke4(a.int(0) + (i - 1) * 4, a.num(i))
            }
        }
        proc("memcpy") { a ->
            val dest = a.int(0)
            val source = a.int(1)
            // Clamps the copy to the bytes below 0x8000 past the higher of source and dest. For
            // example, source 0x7ff0 and dest 0x1000 with size 0x100 copy only 16 bytes; a
            // negative size becomes 0.
            val size = a.int(2).coerceIn(0, 0x8000 - source.coerceAtLeast(dest))
            // Copies into 0x4300..0x5dff are dropped without error, and so are empty copies.
            if (dest !in 0x4300..0x5dff && size > 0) ram.mcopyForward(dest, source, size)
        }
        proc("memset") { a ->
            val d = a.int(0)
            val s = a.int(3)
            for (i in 0 until a.int(2)) ram.set(d + i, s)
        }
        proc("reload") { a ->
            val d = a.int(0)
            val s = a.int(1, d)
            val l = a.int(2, 0x4300 - d)
            // Reloads that start inside 0x4300..0x5dff are skipped, and so are empty ones. The
            // default length runs from d up to 0x4300.
            if (d !in 0x4300..0x5dff && l > 0) ram.writeThrough(d, console.reloadRom(s, l))
        }
        proc("cstore") { }
        fn("cartdata") { a ->
            if (console.cartDataId != null) {
                // Only the first cartdata call binds an id; every later call returns false and
                // changes nothing.
                one(false)
            } else {
                val id = Interpreter.tostr(a.getOrNull(0)).take(64) // truncated to 64
                console.cartDataId = id
                val saved = console.host.loadCartData(id)
                if (saved != null) {
                    // copy up to 64 saved values into the cart data slots at 0x5e00
                    saved.forEachIndexed { i, v ->
                        if (i < 64) ram.poke4(0x5e00 + i * 4, v)
                    }
                }
                one(saved != null)
            }
        }
        // The slot index wraps modulo 64, so dget(64) reads slot 0.
        fn("dget") { a -> num(ram.peek4(0x5e00 + (a.int(0) and 63) * 4)) }
        proc("dset") { a ->
            val slot = (a.int(0) and 63) * 4
            // Only storage is updated here; the 0x5e00 RAM slot that dget reads is left unchanged.
            console.host.saveCartData(console.cartDataId, slot, a.num(1))
        }
    }

    private fun srand(seed: Int) {
        // a zero seed falls back to a fixed constant
        rngA = if (seed == 0) 0xdeadbeef.toInt() else seed
        rngB = rngA xor 0xbead29ba.toInt()
        // Thirty-two warm-up steps spread the seed through both state words before the first rnd
        // call.
        repeat(32) { nextRandom() }
    }

    private fun nextRandom(): Int {
        // Rotates rngB by 16 bits and adds rngA; the sum wraps silently on Int overflow.
        rngB = (rngB ushr 16 or (rngB shl 16)) + rngA
        rngA += rngB
        return rngB
    }

    private fun rnd(m: Int): Int {
        // The generator advances before the zero check, so rnd(0) still consumes one step of the
        // sequence.
        val r = nextRandom()
        if (m == 0) return 0 // rnd(0) is always 0
        // Both the raw value and m are read as unsigned 32-bit, so a negative m acts as a large
        // modulus. The result lies in 0 until that unsigned m.
        return (r.toLong() and 0xFFFFFFFFL).rem(m.toLong() and 0xFFFFFFFFL).toInt()
    }
}
