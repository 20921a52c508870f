package com.bririria.kiko.runtime

import com.bririria.kiko.lua.Fix
import com.bririria.kiko.lua.Interpreter
import com.bririria.kiko.lua.LuaFunction
import com.bririria.kiko.lua.LuaTable
import com.bririria.kiko.lua.NativeFunction

// This file is one excerpt of the Api class. It holds the lambda handlers of
// the graphics, sound, memory, math and system API functions, and it relies
// on the helpers below, which are declared in the other excerpts:
//
//   private fun List<Any?>.num(i: Int, i1: Int = 0): Int
//   private fun List<Any?>.int(i: Int, i1: Int = 0): Int
//   private fun List<Any?>.colorOrNull(i: Int): Int?
//   private fun List<Any?>.bool(i: Int): Boolean
//   private fun srand(seed: Int)
class Api(private val console: FantasyConsole) {
    private val ram: Ram = console.ram
    private val gfx: Graphics = console.gfx
    private val interp: Interpreter = console.interp

    // --- graphics API ---
    private fun graphicsApi(): List<Pair<String, (List<Any?>) -> Unit>> = listOf(
        "rrect" to { gfx.rrect(it.int(0), it.int(1), it.int(2), it.int(3), it.int(4), it.colorOrNull(5), false) },
        "rrectfill" to { gfx.rrect(it.int(0), it.int(1), it.int(2), it.int(3), it.int(4), it.colorOrNull(5), true) },
        "circ" to { gfx.circ(it.int(0), it.int(1), it.int(2, 4), it.colorOrNull(3), false) },
        "circfill" to { gfx.circ(it.int(0), it.int(1), it.int(2, 4), it.colorOrNull(3), true) },
        "oval" to { gfx.oval(it.int(0), it.int(1), it.int(2), it.int(3), it.colorOrNull(4), false) },
        "ovalfill" to { gfx.oval(it.int(0), it.int(1), it.int(2), it.int(3), it.colorOrNull(4), true) },
        "spr" to { // spr(n, x, y, w, h, flip_x, flip_y) — w,h in tiles
            // w and h are 16.16 fixed-point tile counts (default 1.0), turned into pixels here.
            val w = (it.num(3, 65536).toLong() * 8 shr 16).toInt()
            // Each tile is 8 pixels, so 1.5 tiles (98304) gives 98304 * 8 shr 16 = 12 pixels; the
            // Long product keeps large counts from overflowing Int before the shift.
            val h = (it.num(4, 65536).toLong() * 8 shr 16).toInt()
            gfx.spr(it.int(0), it.int(1), it.int(2), w, h, it.bool(5), it.bool(6))
        },
        // sspr(sx, sy, sw, sh, dx, dy, [dw, dh], [flip_x, flip_y]) — dw and dh
        // default to sw and sh.
        "sspr" to { val sw = it.int(2); val sh = it.int(3)
            // it.int(6, sw) and it.int(7, sh) draw at the source size unless a target size is
            // given.
            gfx.sspr(it.int(0), it.int(1), sw, sh, it.int(4), it.int(5),
                     it.int(6, sw), it.int(7, sh), it.bool(8), it.bool(9)) },

        "sset" to { gfx.sset(it.int(0), it.int(1), it.colorOrNull(2)) },

        // fset(n, [f,] v): the sprite flag byte at 0x3000; with three args a single
        // bit is set or cleared, otherwise the whole byte is written.
        "fset" to { a ->
            val idx = 12288 + (a.int(0) and 0xFF)
            // Only the low 3 bits of f are used, so f = 9 sets bit 1.
            if (a.size >= 3) { val bit = 1 shl (a.int(1) and 7)
                if (a.bool(2)) ram.set(idx, ram.get(idx) or bit) else
                    ram.set(idx, ram.get(idx) and bit.inv()) } else ram.set(idx, a.int(1))
        },

        "mset" to { gfx.mset(it.int(0), it.int(1), it.int(2)) },
        // map(cel_x,cel_y,sx,sy,[cel_w,cel_h,layers]); the size defaults to the whole map.
        "map" to { val (w, h) = gfx.mapSize()
            // mapSize supplies the full width and height when cel_w or cel_h is omitted.
            gfx.map(it.int(0), it.int(1), it.int(2), it.int(3), it.int(4, w), it.int(5, h), it.int(6)) },
        "tline" to { a ->
            if (a.size == 1) {
                // A single argument only changes the precision used by later tline calls and draws
                // nothing.
                gfx.tlinePrecision(a.int(0))
            } else {
                // tline(x0,y0,x1,y1,mx,my,[mdx,mdy],[layers])
                gfx.tline(
                    a.int(0), a.int(1), a.int(2), a.int(3), a.num(4), a.num(5),
                    a.num(6, 8192), a.num(7), a.int(8)
                )
            }
        },

        "pal" to { a ->
            if (a.getOrNull(0) == null) { gfx.resetPalettes(); gfx.resetTransparency() } else {
                // pal() with no first argument, or nil, resets both palettes and transparency.
                val t = a[0]
                // A table form remaps every numeric key to its numeric value in palette p; pairs
                // whose key or value is not a number are skipped.
                if (t is LuaTable) { val p = a.int(1); for (k in t.keys()) {
                    val c0 = interp.toNumber(k) ?: continue; val c1 = interp.toNumber(t.rawget(k)) ?: continue
                    gfx.pal(Fix.toInt(c0), Fix.toInt(c1), p) } }
                else if (a.size == 1) gfx.resetPalette(a.int(0)) else gfx.pal(a.int(0), a.int(1), a.int(2)) } },
        "palt" to { a ->
            if (a.isEmpty()) gfx.resetTransparency() else if (a.size == 1) gfx.paltBits(a.int(0)) else gfx.palt(a.int(0), a.bool(1)) },

        "cursor" to { a -> gfx.cursor(a.int(0), a.int(1)); a.colorOrNull(2)?.let { gfx.colorBits(it) } },
    )

    // --- sound API ---
    private fun soundApi(): List<Pair<String, (List<Any?>) -> Unit>> = listOf(
        "sfx" to { console.audio.sfx(it.int(0), it.int(1, -1), it.int(2), it.int(3)) },
        "music" to { console.audio.music(it.int(0), it.int(1), it.int(2)) },
    )

    // --- memory API ---
    private fun memoryApi(): List<Pair<String, (List<Any?>) -> Unit>> = listOf(
        "poke" to { a ->
            val addr = a.int(0)
            // With only an address, maxOf makes the loop run once, so poke(addr) still writes
            // a.int(1) at addr; extra values go to consecutive bytes.
            for (i in 1 until maxOf(a.size, 2)) ram.set(addr + i - 1, a.int(i))
        },
        "poke2" to { a ->
            val addr = a.int(0)
            // Each extra value goes 2 bytes further on: poke2(a, x, y) writes x at a and y at a +
            // 2.
            for (i in 1 until maxOf(a.size, 2)) ram.poke2(addr + (i - 1) * 2, a.int(i))
        },
        "poke4" to { a ->
            val addr = a.int(0)
            // Values are passed as raw 16.16 numbers, 4 bytes apart, so fractional parts are
            // stored too.
            for (i in 1 until maxOf(a.size, 2)) ram.poke4(addr + (i - 1) * 4, a.num(i))
        },
        "memcpy" to { ram.copy(it.int(0), it.int(1), it.int(2)) },
        "memset" to { ram.fill(it.int(0), it.int(1), it.int(2)) },
        "reload" to reload@{ a ->
            // reload(dest_addr, src_addr, len, [filename]) — copy cart ROM bytes
            // into RAM. With a filename the bytes come from that cart, and nothing
            // is copied if it can't be found. Source bytes outside the ROM are skipped.
            val dest = a.int(0); val src = a.int(1); val len = a.int(2, 0x4300)
            val name = a.getOrNull(3)
            // A filename that names no cart ends the call before anything is copied; with no
            // filename the current cart's ROM is used.
            val other = if (name == null) null else console.otherCart(Interpreter.tostr(name)) ?: return@reload
            val src8 = (other ?: console.cart).rom
            for (i in 0 until len) {
                // Source offsets outside 0 until 0x4300 are skipped rather than clamped, so a
                // partly out-of-range reload still copies the in-range bytes to their matching
                // dest offsets.
                val s = src + i; if (s !in 0 until 0x4300) continue
                ram.set(dest + i, src8[s]) }
        },
        "cstore" to { },
        // dset(i, v): persistent cart data slot i (0..63) at 0x5e00.
        "dset" to { a -> ram.poke4(24064 + (a.int(0) and 0x3f) * 4, a.num(1)); console.cartDataDirty = true },
    )

    // --- math API ---
    private fun mathApi(): List<Pair<String, (List<Any?>) -> Unit>> = listOf(
        "srand" to { srand(it.num(0)) },
    )

    // --- system API ---
    private fun systemApi(): List<Pair<String, (List<Any?>) -> Unit>> = listOf(
        "log" to { console.host.log(Interpreter.tostr(it.getOrNull(0))) },

        // menuitem(index, [label], [callback]): index 1..5; a missing label clears the slot.
        "menuitem" to menuitem@{
            // Lua indices 1..5 become slots 0..4; anything else is ignored.
            val idx = (it.int(0) - 1)
            if (idx !in 0..4) return@menuitem
            val cb = it.getOrNull(2) as? LuaFunction
            // A null label stores null, clearing the slot even when a callback is given.
            console.menu.items[idx] = (it.getOrNull(1)?.let {
                if (cb != null) PauseMenu.Item(PauseMenu.label(it), cb) else PauseMenu.Item(
                    PauseMenu.label(it),
                    // no callback: selecting the item does nothing
                    NativeFunction("menuitem") { emptyList<Any?>() }
                )
            })
        },

        "extcmd" to {
            // Unknown commands are ignored; "go_back" and "breadcrumb" both return to the previous
            // cart.
            when (Interpreter.tostr(it.getOrNull(0))) {
                "shutdown" -> console.requestStop(null)
                "pause" -> console.requestPause()
                "reset" -> console.requestRestart(null)
                "go_back" -> console.goBack()
                "breadcrumb" -> console.goBack()
                else -> {}
            }
        },
        "flip" to { },
        "_set_fps" to { console.fps = it.int(0, 30).coerceIn(1, 60) },
        "cartdata" to { },
        "create_process" to { },
        "timeout" to { },
        "holdframe" to { },
        "serial" to { },
        "_update_buttons" to { },
        "_map_display" to { },
        "_mark_cpu" to { },
        "_startframe" to { },
        "_update_framerate" to { },

        "load" to {
            // The optional second and third arguments are only converted to strings when present,
            // so they arrive as null otherwise.
            console.requestLoad(
                Interpreter.tostr(it.getOrNull(0)),
                it.getOrNull(1)?.let { v -> Interpreter.tostr(v) },
                it.getOrNull(2)?.let { v -> Interpreter.tostr(v) }
            )
        },
        "reset" to { gfx.reset() },
        "stop" to { console.requestStop(it.getOrNull(0)?.let { v -> Interpreter.tostr(v) }) },
        "run" to { console.requestRestart(it.getOrNull(0)?.let { v -> Interpreter.tostr(v) }) },
    )

    private companion object {
        // Iterator function that yields nothing.
        val EMPTY_ITERATOR: NativeFunction = NativeFunction("next") { emptyList<Any?>() }
    }
}
