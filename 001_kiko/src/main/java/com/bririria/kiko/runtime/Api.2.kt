package com.bririria.kiko.runtime

import com.bririria.kiko.lua.Fix
import com.bririria.kiko.lua.NONE

class Api(
    private val console: FantasyConsole,
    private val ram: Ram,
    private val gfx: Graphics,
    private val input: Input,
    private val clock: Clock,
    private val audio: Audio,
    private val net: LobbyNetwork,
) {
    // ---- graphics -------------------------------------------------------
    private fun graphicsApi() {
        proc("cls") { a -> gfx.cls(intOrNull(a, 0) ?: 0) }
        proc("pset") { a -> gfx.pset(int(a, 0), int(a, 1), colorOrNull(a, 2)) }
        fn("pget") { a -> fixedIntList(gfx.pget(int(a, 0), int(a, 1))) }
        proc("line") { a -> gfx.line(int(a, 0), int(a, 1), int(a, 2), int(a, 3), colorOrNull(a, 4)) }
        proc("rect") { a -> gfx.rect(int(a, 0), int(a, 1), int(a, 2), int(a, 3), colorOrNull(a, 4), false) }
        proc("rectfill") { a -> gfx.rect(int(a, 0), int(a, 1), int(a, 2), int(a, 3), colorOrNull(a, 4), true) }
        // A corner radius below 1 is raised to 1.
        proc("rrect") { a -> gfx.rrect(int(a, 0), int(a, 1), int(a, 2), int(a, 3), int(a, 4).coerceAtLeast(1), colorOrNull(a, 5), false) }
        proc("rrectfill") { a -> gfx.rrect(int(a, 0), int(a, 1), int(a, 2), int(a, 3), int(a, 4).coerceAtLeast(1), colorOrNull(a, 5), true) }
        // The circle becomes the oval in the square of side 2r centred on (x, y).
        proc("circ") { a -> gfx.oval(int(a, 0) - int(a, 2), int(a, 1) - int(a, 2), int(a, 0) + int(a, 2), int(a, 1) + int(a, 2), colorOrNull(a, 3), false) }
        proc("circfill") { a -> gfx.oval(int(a, 0) - int(a, 2), int(a, 1) - int(a, 2), int(a, 0) + int(a, 2), int(a, 1) + int(a, 2), colorOrNull(a, 3), true) }
        proc("oval") { a -> gfx.oval(int(a, 0), int(a, 1), int(a, 2), int(a, 3), colorOrNull(a, 4), false) }
        proc("ovalfill") { a -> gfx.oval(int(a, 0), int(a, 1), int(a, 2), int(a, 3), colorOrNull(a, 4), true) }
        proc("spr") { a ->
            gfx.spr(
                int(a, 0), x = int(a, 1), y = int(a, 2),
                w = num(a, 3, Fix.fromInt(1)), h = num(a, 4, Fix.fromInt(1)),
                flipX = bool(a, 5), flipY = bool(a, 6),
            )
        }
        proc("sspr") { a ->
            gfx.sspr(
                int(a, 0), int(a, 1), int(a, 2), int(a, 3),
                int(a, 4), int(a, 5), num(a, 6, Fix.fromInt(1)), num(a, 7, Fix.fromInt(1)),
                bool(a, 8), bool(a, 9),
            )
        }
        fn("sget") { a -> fixedIntList(gfx.sget(int(a, 0), int(a, 1))) }
        proc("sset") { a -> gfx.sset(int(a, 0), int(a, 1), colorOrNull(a, 2)) }
        // Sprite flags are one byte per sprite starting at 12288, so the sprite number is masked
        // to 0..255 to stay inside that table.
        fn("fget") { a ->
            val flags = ram.get(12288 + (int(a, 0) and 0xFF))
            val n = intOrNull(a, 1)
            // With no bit argument all flags come back as a number; with one, only that bit comes
            // back as a boolean.
            if (n == null) fixedIntList(flags) else one(((flags shr n) and 1) != 0)
        }
        proc("fset") { a ->
            val addr = 12288 + (int(a, 0) and 0xFF)
            // A third argument selects the single-bit form, which changes one bit and keeps the
            // rest; with two arguments the whole flag byte is replaced.
            val flags = if (a.size > 2) { // fset(n, bit, value)
                val bit = int(a, 1)
                if (bool(a, 2)) ram.get(addr) or (1 shl bit)
                else ram.get(addr) and (1 shl bit).inv()
            } else int(a, 1)
            ram.set(addr, flags)
        }
        fn("mget") { a -> fixedIntList(gfx.mget(int(a, 0), int(a, 1))) }
        proc("mset") { a -> ram.set(Ram.MAP + int(a, 0) + int(a, 1) * Ram.MAP_W, int(a, 2)) }
        // map and mapdraw share this one handler, so both names take the same eight arguments.
        val map: (List<Any?>) -> Unit = { a -> gfx.map(int(a, 0), int(a, 1), int(a, 2), int(a, 3), int(a, 4), int(a, 5), int(a, 6), int(a, 7)) }
        proc("map", map)
        proc("mapdraw", map)
        proc("tline") { a ->
            gfx.tline(
                int(a, 0), int(a, 1), int(a, 2), int(a, 3), int(a, 4), int(a, 5),
                num(a, 6), num(a, 7), num(a, 8, Fix.fromInt(1)), num(a, 9, Fix.fromInt(1)),
            )
        }
        proc("pal") { a ->
            if (a.size >= 2) gfx.setPalette(int(a, 0), int(a, 1)) else gfx.resetPalette()
        }
        proc("palt") { a ->
            if (a.size == 1) gfx.resetTransPalette()
            else gfx.setTransPalette(int(a, 0), int(a, 1), bool(a, 2))
        }
        // With no colour given, the draw colour becomes 6.
        fn("color") { a ->
            val prev = ram.get(24357)
            gfx.colorBits(colorOrNull(a, 0) ?: Fix.fromInt(6))
            fixedIntList(prev)
        }
        proc("cursor") { a ->
            ram.set(Ram.CURSOR_X, Fix.fromInt(int(a, 0)))
            ram.set(Ram.CURSOR_Y, Fix.fromInt(int(a, 1)))
        }
        // camera(), clip() and fillp() return their previous value.
        fn("camera") { a ->
            val px = ram.peek2(24360)
            val py = ram.peek2(24362)
            gfx.camera(int(a, 0), int(a, 1))
            listOf(Fix.fromInt(px), Fix.fromInt(py))
        }
        // The previous clip is stored as two corners at 24352..24355, so width and height come
        // from subtracting them, which matches the x, y, w, h form clip() accepts.
        fn("clip") { a ->
            val prev = listOf(
                ram.get(24352), ram.get(24353),
                ram.get(24354) - ram.get(24352),
                ram.get(24355) - ram.get(24353),
            )
            if (a.isEmpty()) gfx.resetClip()
            else gfx.clip(int(a, 0), int(a, 1), int(a, 2), int(a, 3), bool(a, 4))
            prev.map { Fix.fromInt(it) }
        }
        // fillp() reports its previous value as one number: the pattern word from 24369 in the
        // upper 16 bits, with flag bits 0, 1 and 2 of 24371 moved to bits 15, 14 and 13.
        fn("fillp") { a ->
            val prev = ram.get(24371)
            val ext = ram.peek2(24369)
            // Example: with pattern 0x5A5A and flag byte 0b011 this gives 0x5A5A0000 | 0x8000 |
            // 0x4000 = 0x5A5AC000.
            val prevInt = (ext shl 16) or
                ((prev and 0b1) shl 15) or ((prev and 0b10) shl 13) or ((prev and 0b100) shl 11)
            gfx.fillp(num(a, 0))
            num(prevInt)
        }
        fn("print") { a -> print(a) }
        fn("flip") { console.waitFrame(); NONE }
    }
}
