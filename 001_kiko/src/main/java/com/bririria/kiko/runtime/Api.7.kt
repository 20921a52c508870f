package com.bririria.kiko.runtime

import com.bririria.kiko.lua.Fix
import com.bririria.kiko.lua.Interpreter
import com.bririria.kiko.lua.LuaCoroutine
import com.bririria.kiko.lua.LuaError
import com.bririria.kiko.lua.LuaFunction
import com.bririria.kiko.lua.LuaTable
import com.bririria.kiko.lua.NONE
import com.bririria.kiko.lua.NativeFunction

class Api(
    private val console: FantasyConsole,
    private val interp: Interpreter,
    private val gfx: Graphics,
    private val ram: Ram,
) {

    /** Native iterator function returned by `all(t)`. */
    private fun allIterator(t: LuaTable): LuaFunction {
        var i = 0
        var previous: Any? = null
        // Iteration restarts at index 1 whenever the previous value was not a table, so a
        // non-table element or a finished loop resets the cursor. The iterator is only meant for
        // tables of tables.
        return NativeFunction("all") {
            if (previous is LuaTable) {
                i++
            } else {
                i = 1
            }
            // getInt yields nil past the end, which ends the generic for loop and resets the
            // cursor for the next call.
            previous = t.getInt(i)
            listOf(previous)
        }
    }

    /** Coroutines, backed by a real interpreter-executed coroutine (see [LuaCoroutine]). */
    private fun coroutineApi() {
        // A non-function argument raises the standard Lua argument error instead of creating a
        // coroutine.
        fn("cocreate") { a -> one(LuaCoroutine(a.getOrNull(0) as? LuaFunction ?: throw LuaError("bad argument #1 to 'cocreate' (function expected)"))) }
        fn("coresume") { a ->
            val co = a.getOrNull(0) as? LuaCoroutine ?: throw LuaError("bad argument #1 to 'coresume' (coroutine expected)")
            // Arguments after the coroutine are passed to it. With none, NONE is passed instead of
            // an empty sublist.
            interp.resume(co, if (a.size > 1) a.subList(1, a.size) else NONE)
        }
        fn("costatus") { a ->
            val co = a.getOrNull(0) as? LuaCoroutine ?: throw LuaError("bad argument #1 to 'costatus' (coroutine expected)")
            one(co.status)
        }
        fn("yield") { a -> interp.yieldValues(a) }
    }

    /** Time, stat and miscellaneous system functions; many of them are no-op stubs. */
    private fun systemApi() {
        // time and t share one body, so the two always report the same value.
        val time: suspend (List<Any?>) -> List<Any?> = { num(console.timeBits) }
        fn("time", time)
        fn("t", time)
        // statValue runs first. Only ids that it maps to null fall through to the integer table,
        // where unknown ids give 0.
        fn("stat") { a -> statValue(a.int(0)) ?: int(stat(a.int(0))) }
        proc("printh") { a -> if (devkit()) console.host.printById(a.getOrNull(1) as? String ?: "") }
        fn("assert") { a ->
            val ok = luaTruthy(a.getOrNull(0))
            if (!ok) {
                throw LuaError(
                    when (val m = a.getOrNull(1)) {
                        // Both Kotlin null and Lua nil mean that no message was given.
                        null, NIL -> "assertion failed"
                        is Int -> "input:$m: assertion failed"
                        else -> luaToString(m)
                    },
                )
            }
            NONE
        }
        // The first argument is a fixed-point number. Shifting right by 16 takes its integer part,
        // and subtracting 1 gives a zero-based slot, so menuitem(1) sets slot 0. A nil index
        // clears the whole pause menu.
        proc("menuitem") { a -> if (a[0] != NIL) console.pauseMenu.set((a[0] as Int shr 16) - 1, a[1] as? String ?: "", a[2] as? LuaFunction) else console.pauseMenu.clear() }
        proc("extcmd") { a -> when (a.getOrNull(0) as? String ?: "") { "reset" -> { console.errorMessage = null; console.extcmdReset = true }; "pause" -> console.onExtPause(true); "video" -> console.onExtVideo(); "audio_rec" -> console.onExtAudioRec(); "set_filename" -> console.cartdataFilename = a.getOrNull(1) as? String ?: ""; else -> {} } }
        proc("export") { }
        proc("_set_fps") { a -> console.setFps(a.int(0)) }
        proc("_update_buttons") { }
        proc("holdframe") { }
        proc("_map_display") { }
        proc("_mark_cpu") { }
        proc("_startframe") { }
        proc("_update_framerate") { }
        proc("_set_mainloop_exists") { }
        proc("_pausemenu") { }
        proc("set_draw_slice") { }
        fn("_get_menu_item_selected") { int(0) }
        proc("trace") { }
        fn("serial") { int(0) }
        fn("ls") { one(null) }
        proc("load") { a ->
            console.running = false
            console.extcmdReset = true
            // runParam is cleared only when no error is pending.
            if (console.errorMessage == null) console.runParam = ""
            // A cart name is only taken in devkit mode and only when an argument was actually
            // passed. A passed nil keeps the current name.
            if (a[0] != MISSING && devkit()) console.cartName = a[0] as? String ?: console.cartName
        }
        proc("reset") { a -> console.extcmdReset = true }
        proc("stop") { a -> console.schedulerAbort = true; console.running = false }
        proc("run") { a -> console.extcmdReset = true }
    }

    /** stat() ids whose result is not a plain integer; null for all other ids. */
    private fun statValue(n: Int): List<Any?>? = when (n) {
        // CPU load is a fraction, so it goes back as fixed point rather than as an integer.
        1 -> num(Fix.fromDouble(console.cpuLoad()))
        4 -> one("")
        6 -> one(console.runParam)
        30 -> one(devkit() && console.input.hasKey())
        31 -> one(if (devkit()) console.input.nextKey() else "")
        57 -> one(console.audio.musicPlaying())
        100 -> one(console.breadcrumbLabel)
        101 -> one(null)
        110, 120, 121 -> one(false)
        in 80..85 -> int(Clock.utc()[n - 80])
        in 90..95 -> int(Clock.local(console.host.utcOffsetSeconds())[n - 90])
        else -> null
    }

    // Bit 0 of address 24365 turns on devkit mouse and keyboard input.
    private fun devkit(): Boolean = ram.get(24365) and 1 != 0

    /** Integer stat() values; 0 for unsupported ids. */
    private fun stat(n: Int): Int = when (n) {
        // Ids 7, 8 and 9 all report the configured fps, not a measured rate.
        7, 8, 9 -> console.fps
        in 16..19 -> console.audio.channelSfx(n - 16)
        in 20..23 -> console.audio.channelNote(n - 20)
        24 -> console.audio.currentPattern()
        25 -> console.audio.patternsPlayed()
        26 -> console.audio.patternTicks()
        32 -> if (devkit()) console.input.mouseX else 0
        33 -> if (devkit()) console.input.mouseY else 0
        34 -> if (devkit()) console.input.mouseButtons else 0
        36 -> if (devkit()) console.input.wheel else 0
        in 46..49 -> console.audio.channelSfx(n - 46)
        in 50..53 -> console.audio.channelNote(n - 50)
        54 -> console.audio.currentPattern()
        55 -> console.audio.patternsPlayed()
        56 -> console.audio.patternTicks()
        else -> 0
    }

// ---- graphics ----------------------------------------------------------------------

    /**
     * Bodies of the graphics procs registered by graphicsApi().
     */
    private fun graphicsCls(it: List<Any?>) = gfx.cls(it.int(0, 0))

    private fun graphicsPset(it: List<Any?>) = gfx.pset(it.int(0), it.int(1), it.colorOrNull(2))

    private fun graphicsLine(it: List<Any?>) = when (it.size) {
        // With fewer than two arguments, only the pen position resets and nothing is drawn.
        0, 1 -> gfx.resetLine()
        // With two or three arguments, the line continues from the last end point to (x, y).
        2, 3 -> gfx.lineTo(it.int(0), it.int(1), it.colorOrNull(2))
        else -> gfx.line(it.int(0), it.int(1), it.int(2), it.int(3), it.colorOrNull(4))
    }

    /**
     * The false flag draws only the outline. The filled variant below passes true.
     */
    private fun graphicsRect(it: List<Any?>) = gfx.rect(it.int(0), it.int(1), it.int(2), it.int(3), it.colorOrNull(4), false)

    private fun graphicsRectFilled(it: List<Any?>) = gfx.rect(it.int(0), it.int(1), it.int(2), it.int(3), it.colorOrNull(4), true)
}
