/*
 * Exercises the console runtime end to end: each test boots Lua source, with optional cart data
 * and a TestHost, drives it with step, setButtons, setPointer, scroll, type or abort, and checks
 * what comes back. Results are read from TestHost logs, from pixels via pget or frame, from audio
 * samples, or from the console's state and error. Tests that prefix SHOW and call show(...)
 * compare every probed value against one space-separated string, so one assertion covers many
 * calls. Several tests share the cart data below, and their expected pixels and sounds depend on
 * its sprite, map and sfx contents.
 */
package com.bririria.kiko.runtime

import com.bririria.kiko.SHOW
import com.bririria.kiko.TestHost
import com.bririria.kiko.boot
import com.bririria.kiko.frame
import com.bririria.kiko.lua.Fix
import com.bririria.kiko.run
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ConsoleTest {
    // Sprite 1 has colour 7 at its top-left pixel and 9 beside it; map cell (0, 0) holds tile 1;
    // sfx 0 is a few loud notes, and music pattern 0 plays it on channel 0 alone.
    private val data = "__gfx__\n0000000079\n__map__\n01\n__sfx__\n001000001815018150181501c150\n__music__\n00 00414243\n"

    /**
     * Peak absolute value among the samples the console filled for its last step; only the first
     * audioSamples entries count, so 0f means that step was silent.
     */
    private fun loudness(console: FantasyConsole) = console.audioBuffer.take(console.audioSamples).maxOf { abs(it) }

    @Test
    fun `the frame loop runs _init once then _update and _draw each step`() {
        val host = TestHost()
        val console = boot("function _init() log('init') end function _update() log('u' .. time()) end function _draw() log('d') end", host = host)
        repeat(3) { console.step() }
        // At 30 fps time() advances by 1/30 per step, so the three updates log 0, 0.0333 and
        // 0.0667, and _init logs once before any of them.
        assertEquals("init u0 d u0.0333 d u0.0667 d", host.logs.joinToString(" "))
        assertEquals(30, console.fps)
        // Defining _update60 switches to 60 steps a second: the second frame sees t() at 0.0167
        // and stat(8) reports 60.
        assertEquals("0 0.0167 60", run("function _update60() log(t()) if t() > 0 then log(stat(8)) end end", frames = 2))
        // With no callbacks defined, each flip() ends a frame inside the loop, so three frames log
        // three counts.
        assertEquals("1 2 3", run("local i = 0 while true do i += 1 log(i) flip() end", frames = 3))
        // A cart with no frame callbacks finishes once its top-level code has run.
        assertEquals(FantasyConsole.State.FINISHED, boot("x = 1").apply { step() }.state)
    }

    @Test
    fun `drawing functions leave their pixels`() {
        // Each pget probes a pixel left by one call in turn; for example (5, 10) lies on the line
        // from x 0 to 9 and reads 9, while (64, 64) is the hollow centre of circ and keeps the cls
        // colour 1, and (22, 22) inside rect stays 1 while its edge (20, 22) reads 10.
        assertEquals(
            "1 8 9 10 1 11 12 1 13 14 15 2 3 7 7 9",
            run(
                SHOW + """cls(1) pset(1, 1, 8) line(0, 10, 9, 10, 9) rect(20, 20, 24, 24, 10) rectfill(30, 30, 32, 32, 11)
                circ(64, 64, 4, 12) circfill(80, 80, 2, 13) oval(40, 40, 46, 44, 14) ovalfill(50, 50, 54, 52, 15)
                rrect(90, 90, 10, 10, 3, 2) rrectfill(100, 100, 10, 10, 3, 3) spr(1, 10, 20) map(0, 0, 20, 40, 1, 1) sspr(8, 0, 2, 1, 0, 60)
                show(pget(0, 0), pget(1, 1), pget(5, 10), pget(20, 22), pget(22, 22), pget(31, 31), pget(68, 64), pget(64, 64),
                  pget(80, 80), pget(43, 40), pget(52, 51), pget(90, 95), pget(105, 105), pget(10, 20), pget(20, 40), pget(1, 60))""",
                data = data,
            ),
        )
    }

    @Test
    fun `the sheet flags and map are read and written`() {
        // fset(2, 7) sets all three low flags and clearing flag 1 (value 2) leaves 5; mget outside
        // the map gives 0, and tline walks the map from cell (0, 0), so it draws the first two
        // pixels of sprite 1.
        assertEquals(
            "5 false 9 5 0 1 7 9",
            run(
                SHOW + """fset(2, 7) fset(2, 1, false) sset(3, 4, 9) mset(2, 3, 5) tline(0, 70, 1, 70, 0, 0)
                show(fget(2), fget(2, 1), sget(3, 4), mget(2, 3), mget(200, 0), mget(0, 0), pget(0, 70), pget(1, 70))""",
                data = data,
            ),
        )
    }

    @Test
    fun `draw state changes what later calls draw`() {
        // pal(8, 12) turns the first pset into 12 until pal() resets it; camera(10, 10) moves
        // pset(12, 12) to (2, 2); the clip keeps (3, 7) but not (4, 8); the two-colour fill
        // pattern gives 1 and 8 side by side; palt makes colour 0 opaque and 7 transparent, so
        // spr(1) leaves the 5 beneath its top-left pixel; the print background reaches x 49.
        assertEquals(
            "12 8 8 8 0 8 1 0 5 9 8",
            run(
                SHOW + """pal(8, 12) pset(0, 0, 8) pal() pset(1, 0, 8)
                camera(10, 10) pset(12, 12, 8) camera() clip(0, 4, 4, 4) rectfill(0, 4, 10, 10, 8) clip()
                fillp(0x5a5a) rectfill(20, 0, 21, 0, 0x18) fillp()
                rectfill(30, 0, 50, 0, 5) palt(0, false) palt(7, true) spr(0, 30, 0) spr(1, 40, 0)
                print("\#8a", 50, 10, 7)
                show(pget(0, 0), pget(1, 0), pget(2, 2), pget(3, 7), pget(4, 8), pget(20, 0), pget(21, 0), pget(30, 0), pget(40, 0), pget(41, 0), pget(49, 10))""",
                data = data,
            ),
        )
        // The display palette and the screen mode act when the frame is shown.
        val console = boot("pset(0, 0, 8) pset(1, 0, 9) pal(8, 12, 1) poke(0x5f2c, 3)")
        console.step()
        val frame = console.frame()
        // Only pixels (0, 0) and (1, 0) were set, yet index 2 shows the second one and index 129
        // (row 1, column 1) still shows the first, so under this mode each pixel spans two columns
        // and two rows, and the display palette turns 8 into 12 only in the shown frame.
        assertEquals(listOf(12, 12, 9).map(Graphics::rgbOf), listOf(frame[0], frame[129], frame[2]))
    }

    @Test
    fun `sfx and music become samples`() {
        // sfx(0) sounds during the first step; the second update calls sfx(-1), which stops it, so
        // that step's samples are all zero.
        val console = boot("sfx(0) function _update() n = (n or 0) + 1 if n == 2 then sfx(-1) end end", data)
        console.step()
        assertTrue(loudness(console) > 0.05f)
        console.step()
        assertEquals(0f, loudness(console))
        val host = TestHost()
        val music = boot("music(0) function _update() log(stat(24) .. ' ' .. stat(16) .. ' ' .. stat(17)) end", data, host)
        music.step()
        assertTrue(loudness(music) > 0.05f)
        assertEquals("0 0 -1", host.logs.single())
        // Stopping music with music(-1) makes stat(24) report -1.
        assertEquals("-1", run("music(0) music(-1) log(stat(24))", data = data))
        // A custom instrument (sfx 1, one tick long) that ends before the melody's note stays silent.
        val custom = boot("sfx(0) function _update() end", "__sfx__\n0020000018950\n0001010018350\n")
        custom.step()
        assertTrue(loudness(custom) > 0.05f)
        custom.step()
        assertEquals(0f, loudness(custom))
    }

    @Test
    fun `btnp repeats a held button after its delay`() {
        val host = TestHost()
        val console = boot("function _update() log((btnp(0) and 'p' or '.') .. (btn(0) and 'h' or '') .. (btn(4, 2) and '2' or '')) end", host = host)
        console.setButtons(0, 1)
        console.setButtons(2, 16)
        repeat(20) { console.step() }
        console.setButtons(0, 0)
        console.step()
        val frames = host.logs.map { it.take(1) }.joinToString("")
        // Holding button 0 from the start, btnp fires on the first frame, again on the sixteenth
        // after a 15-frame delay, then every fourth frame; the 21st step, after release, gives
        // '.'.
        assertEquals("p..............p...p.", frames)
        assertTrue(host.logs.take(20).all { it == "ph2" || it == ".h2" })
        // Player 2's button 4 stays held when player 0 lets go, so the last line is '.2'.
        assertEquals(".2", host.logs.last())
        // A quick tap between two frames still shows for one frame.
        val tap = TestHost()
        boot("function _update() log(btn()) end", host = tap).apply { step(); setButtons(0, 0x10); setButtons(0, 0); setButtons(1, 1); step() }
        // A tap pressed and released between steps still shows once: 0x10 from player 0 plus
        // player 1's button 0 at bit 8 (256) gives 272.
        assertEquals("0 272", tap.logs.joinToString(" "))
    }

    @Test
    fun `pointer wheel and typed keys reach stat with the devkit bit`() {
        val lua = "function _update() log(stat(32) .. ' ' .. stat(33) .. ' ' .. stat(34) .. ' ' .. stat(36) .. ' ' .. tostr(stat(30)) .. ' ' .. stat(31)) end"
        // With the devkit bit poked, stat reports the pointer at (5, 6) with button 1, the wheel
        // as -1 and the typed 'a' with stat(30) true; without it every reading is zero, false or
        // empty.
        for ((devkit, expected) in listOf("poke(0x5f2d, 1) " to "5 6 1 -1 true a", "" to "0 0 0 0 false ")) {
            val host = TestHost()
            val console = boot(devkit + lua, host = host)
            console.step()
            console.setPointer(5, 6, 1)
            console.scroll(-1)
            console.type("a")
            console.step()
            assertEquals(expected, host.logs.last())
        }
    }

    @Test
    fun `memory is read and written in 1 2 and 4 bytes and reloaded from carts`() {
        val other = "__gfx__\n99\n"
        val host = TestHost(mapOf("other.p8" to "log('unused')\n$other"))
        val console = boot(
            SHOW + """poke(0x8000, 1, 2) poke2(0x8002, 0x1234) poke4(0x8004, -1.5)
            show(peek(0x8000, 2)) show(peek2(0x8002), peek4(0x8004), %0x8002)
            memcpy(0x9000, 0x8000, 8) show(peek4(0x9004)) memset(0x9000, 7, 3) show(peek(0x9000, 4))
            poke(0, 0) reload(0, 0, 1) show(peek(0)) reload(0, 0, 1, 'other.p8') show(peek(0)) reload(0, 0, 1, 'none.p8') show(peek(0))""",
            data,
            host,
        )
        console.step()
        // poke2 stores 0x1234 low byte first, so after memcpy and memset(0x9000, 7, 3) the byte at
        // 0x9003 is the high byte 0x12, 18; reload from the cart's own data gives 0, reload from
        // other.p8 gives 153, and a reload naming a missing cart leaves that 153 in place.
        assertEquals(listOf("1 2", "4660 -1.5 4660", "-1.5", "7 7 7 18", "0", "153", "153"), host.logs)
    }

    @Test
    fun `cartdata loads what the host saved and dset is saved after the frame`() {
        val host = TestHost()
        host.saves["game"] = intArrayOf(Fix.fromInt(5))
        val console = boot("log(tostr(cartdata('game'))) log(tostr(cartdata('again'))) log(dget(0)) dset(1, dget(0) + 2) dset(64 + 2, 1) function _update() end", host = host)
        console.step()
        // cartdata returns true only when the host already holds saves for the id, as it does for
        // 'game', and dget(0) reads back the saved 5.
        assertEquals("true false 5", host.logs.joinToString(" "))
        assertEquals(1, host.saveCalls)
        // Saved slots are fixed point, hence Fix::toInt; the host is called once, after the frame
        // in which the values changed.
        assertEquals(listOf(5, 7, 1), host.saves.getValue("game").take(3).map(Fix::toInt))
        console.step()
        assertEquals(1, host.saveCalls, "nothing changed")
        assertEquals("false", run("log(tostr(cartdata('none')))"))
    }

    @Test
    fun `the library functions`() {
        // Reseeding with srand(7) replays the same 50 rnd(3) values, each in [0, 3); tostr(-1,
        // true) gives the hex form and tostr(-1, 2) the raw 16.16 value -65536.
        assertEquals(
            "true true ell lo 3 2 x 0xffff.0000 -65536 255 [nil] 16 A 65 66 2",
            run(
                SHOW + """local ok, seq = true, {} srand(7) for i = 1, 50 do local r = rnd(3) ok = ok and r >= 0 and r < 3 seq[i] = r end
                srand(7) local same = true for i = 1, 50 do same = same and rnd(3) == seq[i] end
                show(ok, same, sub('hello', 2, 4), sub('hello', -2), #split('1,2,3'), split('1,x', ',')[1] + 1, split('1,x')[2],
                  tostr(-1, true), tostr(-1, 2), tonum('ff', 1), tonum('zz'), tonum('0x10'), chr(65), ord('AB', 1), ord('AB', 2), #{ord('AB', 1, 2)})""",
            ),
        )
        // add(t, 5, 3) inserts 5 at index 3, giving 1 3 5 9; del(t, 3) then removes the value 3
        // and deli(t, 3) removes index 3, leaving 1 5, and the pairs results are sorted because
        // their order is not fixed.
        assertEquals(
            "1 3 5 9 | 2 | 4 0 | 1 5 [nil] | a1 b2 | 1 10 | 2 c | 3 2 3 | 2 [nil]",
            run(
                SHOW + """local t = {1, 3} add(t, 9) add(t, 5, 3) show(t[1], t[2], t[3], t[4], '|', count({1, 2, 1}, 1), '|', count(t), count(nil))
                del(t, 3) deli(t, 3) show('|', t[1], t[2], t[3])
                local kv = {} for k, v in pairs({a = 1, b = 2}) do kv[#kv + 1] = k .. v end if kv[1] > kv[2] then kv[1], kv[2] = kv[2], kv[1] end show('|', kv[1], kv[2])
                for i, v in ipairs({10}) do show('|', i, v) end
                local k, v = next({}, nil) show('|', select('#', 1, 2), select(-1, 'a', 'b', 'c'))
                show('|', unpack({1, 2, 3}, 3, 1) == nil and 3 or 0, unpack({1, 2, 3}, 2, 3)) show('|', pack(nil, 2).n, k)""",
            ),
        )
    }

    @Test
    fun `the math functions work in turns and fixed point`() {
        // Angles are in turns, so sin(0.25) gives -1 and atan2(0, -1) gives 0.25; shr(1, 1) and
        // rotr(1, 1) both give 0.5 because the shifted bit lands in the fraction.
        assertEquals(
            "-2 2 2 4 -1 1 0.25 2 1 2 1 2 3 2 4 4 2 0.5",
            run(
                SHOW + """show(flr(-1.5), ceil(1.2), mid(3, 1, 2), sqrt(16), sin(0.25), cos(0), atan2(0, -1), abs(-2), sgn(0), max(1, 2), min(1, 2),
                  band(6, 3), bor(1, 2), bxor(3, 1), shl(1, 2), shr(8, 1), rotl(1, 1), rotr(1, 1))""",
            ),
        )
    }

    @Test
    fun `all and foreach survive deleting the current item and pairs skips removed keys`() {
        // Deleting odd values while iterating with all still visits 1 2 3 4 and leaves {2, 4};
        // pairs visits one key after the others are removed, so sum 2 plus visits 1 minus 1 gives
        // 2; removing the current key inside a next loop still reaches all three entries.
        assertEquals(
            "1 2 3 4 | 2 4 | 1 | 0 | 2 | 3",
            run(
                SHOW + """local t = {1, 2, 3, 4} local seen = {} for v in all(t) do if v % 2 == 1 then del(t, v) end add(seen, v) end
                show(seen[1], seen[2], seen[3], seen[4], '|', t[1], t[2], '|', #t - 1)
                local n = 0 for v in all({}) do n += 1 end for v in all(nil) do n += 1 end show('|', n)
                local m = {a = 1, b = 2, c = 3} local visits = 0 for k in pairs(m) do visits += 1 for other in all({'a', 'b', 'c'}) do if other != k then m[other] = nil end end end
                local sum = 0 foreach({1, 1}, function(v) sum += v end) show('|', sum + visits - 1)
                local h, c = {[10] = 1, [20] = 2, [30] = 3}, 0 for k in next, h do c += 1 if c == 2 then h[k] = nil end end show('|', c)""",
            ),
        )
        assertTrue(run("for k in pairs(3) do end").contains("bad argument #1 to 'pairs'"))
        assertTrue(run("for i in ipairs(3) do end").contains("bad argument #1 to 'ipairs'"))
        // pairs and ipairs reject a number with an argument error but treat nil as an empty table.
        assertEquals("0", run("local n = 0 for i in ipairs(nil) do n += 1 end for k in pairs(nil) do n += 1 end log(n)"))
        assertTrue(run("assert(1 == 2, 'nope')").startsWith("runtime error line 1: nope"))
        assertEquals("3", run("log(select('#', assert(1, 2, 3)))"))
    }

    @Test
    fun `the pause button opens the menu whose rows run callbacks or reset the cart`() {
        val host = TestHost()
        val console = boot("log('boot') menuitem(1, 'save', function(b) log('saved ' .. b) end) function _update() log('u') end", host = host)
        console.step()
        // 0x40 is the pause button; it opens the menu on the following step.
        console.setButtons(0, 0x40)
        console.step()
        console.setButtons(0, 0)
        assertTrue(console.isPaused)
        fun press(mask: Int, on: FantasyConsole = console) {
            on.setButtons(0, mask)
            on.step()
            on.setButtons(0, 0)
            on.step()
        }
        press(8) // down to "save"
        press(0x10)
        assertFalse(console.isPaused)
        // The callback receives 32, and confirming a row closes the menu.
        assertEquals("boot u saved 32", host.logs.take(3).joinToString(" "))
        press(0x40)
        press(8)
        press(8) // "reset cart"
        press(0x10)
        assertFalse(console.isPaused)
        // The reset row runs the cart again from the start, so 'boot' is logged once more.
        assertEquals("boot", host.logs.takeLast(2).first())
        // A row that empties the slots above it keeps the menu open with the cursor on a row shown.
        val shrink = TestHost()
        val menu = boot(
            "menuitem(1, 'a') menuitem(2, 'b') menuitem(3, 'c', function() log('c') menuitem(1) menuitem(2) return true end) function _update() end",
            host = shrink,
        )
        menu.step()
        for (mask in listOf(0x40, 8, 8, 8, 0x10, 4, 0x10)) press(mask, menu)
        // The callback's true keeps the menu open, and the second confirm, after pressing up,
        // lands on 'c' again.
        assertEquals("c c", shrink.logs.joinToString(" "))
        // extcmd("pause") opens it from the cart.
        assertTrue(boot("function _update() extcmd('pause') end").apply { step(); step() }.isPaused)
    }

    @Test
    fun `carts stop run reset and load other carts`() {
        val stopped = boot("print('bye') stop('now') log('after')")
        stopped.step()
        assertEquals(FantasyConsole.State.STOPPED, stopped.state)
        // run() restarts the cart with fresh globals, so n is 1 on each run.
        assertEquals("1 1", run("n = (n or 0) + 1 log(n) if n < 3 then run() end", frames = 2))
        // extcmd('reset') also restarts, so time() begins again at 0.
        assertEquals("0 0", run("log(time()) function _update() if time() > 0 then extcmd('reset') end end", frames = 3).take(3))
        val host = TestHost(mapOf("next.p8" to "log('next ' .. stat(6) .. ' ' .. stat(100)) function _update() extcmd('go_back') end"))
        val first = boot("log('first ' .. stat(6)) function _update() load('next.p8', 'back', 'p1') end", host = host)
        repeat(4) { first.step() }
        // load hands 'p1' to next.p8 as stat(6) and the label 'back' as stat(100); go_back returns
        // to the first cart, whose stat(6) is empty both times.
        assertEquals("first  next p1 back first ", host.logs.take(3).joinToString(" "))
        val missing = boot("load('none.p8')")
        missing.step()
        assertEquals(FantasyConsole.State.ERROR, missing.state)
        // Loading a cart the host lacks puts the console in ERROR with the name in the message.
        assertTrue(missing.error!!.contains("none.p8"))
    }

    @Test
    fun `errors stop the cart and show on screen`() {
        val console = boot("function _update()\n x = nil + 1\nend")
        console.step()
        assertEquals(FantasyConsole.State.ERROR, console.state)
        assertEquals("runtime error line 2: attempt to perform arithmetic on a nil value", console.error!!.lines().first())
        assertTrue("_update" in console.error!!)
        val frame = console.frame()
        // The message is drawn with colour 8 somewhere in the bottom 28 rows of the 128-wide
        // frame.
        assertTrue((100 * 128 until 128 * 128).any { frame[it] == Graphics.rgbOf(8) }, "the message is drawn")
        console.step()
        // Later steps leave an errored cart in ERROR.
        assertEquals(FantasyConsole.State.ERROR, console.state)
        val syntax = boot("x = = 1")
        syntax.step()
        assertTrue(syntax.error!!.startsWith("syntax error line 1"))
    }

    @Test
    fun `abort stops a runaway cart`() {
        val console = boot("function _draw() while true do end end")
        // step is stuck in the endless _draw, so abort must come from another thread; step then
        // returns with the cart STOPPED.
        val aborter = Thread {
            Thread.sleep(200)
            console.abort()
        }
        aborter.start()
        console.step()
        aborter.join()
        assertEquals(FantasyConsole.State.STOPPED, console.state)
    }
}
