package com.bririria.kiko.runtime

import com.bririria.kiko.lua.Fix
import com.bririria.kiko.lua.Interpreter
import com.bririria.kiko.lua.LuaTable
import com.bririria.kiko.lua.NONE
import com.bririria.kiko.lua.NativeFunction

/**
 * The console's Lua API: installs the built-in functions and glyph constants into the interpreter's globals.
 */
class Api(
    private val console: FantasyConsole,
    private val interp: Interpreter,
) {
    private val gfx: Graphics = console.graphics
    private val ram: Ram = console.ram
    private var rngA = 0
    private var rngB = 0

    private fun num(args: List<Any?>, i: Int, def: Int = 0): Int = interp.toNumber(args.getOrNull(i))?.toInt() ?: def

    /** Coerce a Lua number (fixed-point) to an integer pixel/index. */
    private fun int(args: List<Any?>, i: Int, def: Int = 0): Int {
        val n = args.getOrNull(i) ?: return def
        // A missing argument or one that is not a number gives the default. The raw fixed-point
        // value is truncated to an integer.
        return Fix.toInt(interp.toNumber(n)?.toInt() ?: return def)
    }

    private fun intOrNull(args: List<Any?>, i: Int): Int? {
        val n = args.getOrNull(i) ?: return null
        // Returns null, not a default, when the argument is absent or not numeric, so callers can
        // tell "omitted" from zero.
        return Fix.toInt(interp.toNumber(n)?.toInt() ?: return null)
    }

    private fun colorOrNull(args: List<Any?>, i: Int): Int? {
        val n = args.getOrNull(i) ?: return null
        // Unlike int(), this keeps the raw number without a Fix.toInt conversion.
        return interp.toNumber(n)?.toInt()
    }

    private fun bool(args: List<Any?>, i: Int): Boolean = Interpreter.truthy(args.getOrNull(i))

    private fun table(args: List<Any?>, i: Int): LuaTable? = args.getOrNull(i) as? LuaTable

    private fun num(v: Int): List<Any?> = listOf(v)

    /**
     * Converts to fixed point, unlike num(v), which returns the value as given.
     */
    private fun fixedIntList(v: Int): List<Any?> = listOf(Fix.fromInt(v))

    fun one(v: Any?): List<Any?> = listOf(v)

    private fun fn(name: String, body: suspend (List<Any?>) -> List<Any?>) = interp.register(name, body)

    /**
     * For calls with no results: the body runs, and Lua receives NONE.
     */
    private fun proc(name: String, body: (List<Any?>) -> Unit) = interp.register(name) { a -> body(a); NONE }

    fun install() {
        // Seeds the generator before any script runs, so random sequences repeat from one start to
        // the next.
        srand(0)
        graphicsApi()
        inputApi()
        soundApi()
        memoryApi()
        mathApi()
        stringApi()
        tableApi()
        coroutineApi()
        systemApi()
        // Each key is a one-character string built from the code point, set with rawset so
        // metamethods are skipped.
        for ((idx, value) in GLYPH_VALUES) interp.globals.rawset(idx.toChar().toString(), value)

        // With no argument, the rate is 30.
        fn("__fc_fps") { a -> console.fps = int(a, 0, 30); NONE }
        fn("__fc_draw") { a -> console.runDraw(a.getOrNull(0)); NONE }
        fn("__fc_flip") { console.waitFrame(); NONE }
    }

    companion object {
        /**
         * Returns a single nil, so a generic for loop over it ends at once.
         */
        val EMPTY_ITERATOR = NativeFunction("pairs") { listOf(null) }

        // Fixed-point values bound as globals to the glyph characters 128..153.
        private val GLYPH_VALUES = listOf(
            128 to 0x00008000,129 to 0x5A5A8000,130 to 0x511F8000,131 to 0x00030000,132 to 0x7D7D8000,133 to 0xB81D8000.toInt(),134 to 0xF99F8000.toInt(),135 to 0x51BF8000,
            136 to 0xB5BF8000.toInt(),137 to 0x999F8000.toInt(),138 to 0xB11F8000.toInt(),139 to 0x00000000,140 to 0xA0E08000.toInt(),141 to 0x9B3F8000.toInt(),142 to 0x00040000,143 to 0xB1BF8000.toInt(),
            144 to 0xF5FF8000.toInt(),145 to 0x00010000,146 to 0xB15F8000.toInt(),147 to 0x1B1F8000,148 to 0x00020000,149 to 0xF5BF8000.toInt(),150 to 0x7ADF8000,
            151 to 0x00050000,152 to 0x0F0F8000,153 to 0x55558000,
        )
    }
}
