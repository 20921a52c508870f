/*
 * Builds the Lua-facing console API. install() seeds the random generator, registers the natives
 * group by group into the interpreter's globals, binds the glyph constants, and adds the internal
 * frame hooks. Most natives read their arguments through the converters at the top: int/intOrNull
 * turn a fixed-point Lua number into an integer with Fix.toInt, while num/colorOrNull pass the raw
 * word through unchanged. Results are wrapped the same two ways, by int(v) and num(v). Graphics,
 * memory and stat natives read and write console RAM addresses and Graphics directly, so each call
 * sees what earlier calls stored. rngA/rngB are shared between srand, nextRandom and rnd.
 */
package com.bririria.kiko.runtime

import com.bririria.kiko.lua.Fix
import com.bririria.kiko.lua.Interpreter
import com.bririria.kiko.lua.LuaCoroutine
import com.bririria.kiko.lua.LuaError
import com.bririria.kiko.lua.LuaFunction
import com.bririria.kiko.lua.LuaTable
import com.bririria.kiko.lua.NONE
import com.bririria.kiko.lua.NativeFunction
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The console's Lua API: installs the built-in functions and glyph constants into the interpreter's globals.
 */
class Api(
    private val console: FantasyConsole,
    private val interp: Interpreter,
) {
    private val gfx: Graphics = console.graphics
    private val ram: Ram = console.ram
    /**
     * Generator state shared by srand, nextRandom and rnd; install() seeds it with srand(0) before
     * any script can call rnd.
     */
    private var rngA = 0
    private var rngB = 0

    /**
     * Returns the raw fixed-point word as an Int, unconverted, or def when the argument is missing
     * or not numeric; used wherever fraction bits matter (math, bit ops, fillp, poke4).
     */
    private fun num(args: List<Any?>, i: Int, def: Int = 0): Int = interp.toNumber(args.getOrNull(i))?.toInt() ?: def

    /** Coerce a Lua number (fixed-point) to an integer pixel/index. */
    private fun int(args: List<Any?>, i: Int, def: Int = 0): Int {
        // Both a missing argument and a non-numeric one yield def: the inner elvis returns from
        // the function rather than passing null to Fix.toInt.
        val n = args.getOrNull(i) ?: return def
        return Fix.toInt(interp.toNumber(n)?.toInt() ?: return def)
    }

    /**
     * Same as int() but distinguishes "not given" (null) from 0, so callers can fall back to a RAM
     * default.
     */
    private fun intOrNull(args: List<Any?>, i: Int): Int? {
        val n = args.getOrNull(i) ?: return null
        return Fix.toInt(interp.toNumber(n)?.toInt() ?: return null)
    }

    /**
     * Colours are passed on raw, without Fix.toInt, so Graphics receives the full fixed-point
     * word; null means "use the current colour".
     */
    private fun colorOrNull(args: List<Any?>, i: Int): Int? {
        val n = args.getOrNull(i) ?: return null
        return interp.toNumber(n)?.toInt()
    }

    /**
     * Uses Lua truthiness, so a missing argument, nil and false all read as false.
     */
    private fun bool(args: List<Any?>, i: Int): Boolean = Interpreter.truthy(args.getOrNull(i))

    /**
     * Any non-table value, including a missing argument, gives null; callers then return early.
     */
    private fun table(args: List<Any?>, i: Int): LuaTable? = args.getOrNull(i) as? LuaTable

    /**
     * Wraps an already raw fixed-point word as a single result; contrast with int(v), which
     * converts an integer to fixed-point first.
     */
    private fun num(v: Int): List<Any?> = listOf(v)

    /**
     * Converts a plain integer to fixed-point before returning it, e.g. pixel colour 7 becomes
     * Fix.fromInt(7).
     */
    private fun fixedIntList(v: Int): List<Any?> = listOf(Fix.fromInt(v))

    fun one(v: Any?): List<Any?> = listOf(v)

    /**
     * Registers a suspend native whose returned list becomes its Lua results.
     */
    private fun fn(name: String, body: suspend (List<Any?>) -> List<Any?>) = interp.register(name, body)

    /**
     * Runs body for its side effects and always returns NONE, so the Lua call produces no values.
     */
    private fun proc(name: String, body: (List<Any?>) -> Unit) = interp.register(name) { a -> body(a); NONE }

    // Extension forms of the helpers above, for calls written as `a.int(1)`.
    @JvmName("argInt") private fun List<Any?>.int(i: Int, def: Int = 0): Int = int(this, i, def)

    @JvmName("argIntOrNull") private fun List<Any?>.intOrNull(i: Int): Int? = intOrNull(this, i)

    @JvmName("argNum") private fun List<Any?>.num(i: Int, def: Int = 0): Int = num(this, i, def)

    @JvmName("argColorOrNull") private fun List<Any?>.colorOrNull(i: Int): Int? = colorOrNull(this, i)

    @JvmName("argBool") private fun List<Any?>.bool(i: Int): Boolean = bool(this, i)

    @JvmName("argTable") private fun List<Any?>.table(i: Int): LuaTable? = table(this, i)

    /**
     * Same as fixedIntList; overload resolution by argument count keeps it apart from int(args, i,
     * def).
     */
    private fun int(v: Int): List<Any?> = fixedIntList(v)

    /** Registers each (name, body) pair as a function with no results. */
    private fun procs(list: List<Pair<String, (List<Any?>) -> Unit>>) = list.forEach { (name, body) -> proc(name, body) }

    /**
     * Order matters: each group registers its globals before it aliases them (map→mapdraw,
     * tostr→tostring, tonum→tonumber). The glyph globals and __fc_ hooks are added last, so any
     * earlier global with the same name is overwritten.
     */
    fun install() {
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
        for ((idx, value) in GLYPH_VALUES) interp.globals.rawset(idx.toChar().toString(), value)

        // Defaults to 30 when no rate is given; unlike _set_fps, the value is not clamped.
        fn("__fc_fps") { a -> console.fps = int(a, 0, 30); NONE }
        // Hands the first argument, possibly null, to console.runDraw and returns nothing.
        fn("__fc_draw") { a -> console.runDraw(a.getOrNull(0)); NONE }
        // Same behaviour as the public flip(): suspends until the console's next frame.
        fn("__fc_flip") { console.waitFrame(); NONE }
    }

    // ---- graphics -------------------------------------------------------
    private fun graphicsApi() {
        proc("cls", ::graphicsCls)
        proc("pset", ::graphicsPset)
        // Graphics returns plain integers, which are converted to fixed-point so Lua sees whole
        // numbers.
        fn("pget") { a -> fixedIntList(gfx.pget(int(a, 0), int(a, 1))) }
        fn("sget") { a -> fixedIntList(gfx.sget(int(a, 0), int(a, 1))) }
        // Flags live one byte per sprite from 12288 (0x3000); the sprite index is masked to
        // 0..255, so fget(257) reads sprite 1.
        fn("fget") { a ->
            val flags = ram.get(12288 + (int(a, 0) and 0xFF))
            // With a bit number the result is a boolean, e.g. flags 0b101 and n=2 → (5 shr 2) and
            // 1 = 1 → true; without one the whole byte is returned.
            val n = intOrNull(a, 1)
            if (n == null) fixedIntList(flags) else one(((flags shr n) and 1) != 0)
        }
        fn("mget") { a -> fixedIntList(gfx.mget(int(a, 0), int(a, 1))) }
        // Reads the previous pen before changing it; 24357 is 0x5f25, the byte print() also uses
        // as its colour.
        fn("color") { a ->
            val prev = ram.get(24357)
            // A missing colour resets to Fix.fromInt(6); the new value goes to colorBits raw.
            gfx.colorBits(colorOrNull(a, 0) ?: Fix.fromInt(6))
            fixedIntList(prev)
        }
        // camera(), clip() and fillp() return their previous value.
        fn("camera") { a ->
            val px = ram.peek2(24360)
            val py = ram.peek2(24362)
            gfx.camera(int(a, 0), int(a, 1))
            listOf(Fix.fromInt(px), Fix.fromInt(py))
        }
        // The old clip is stored as corners x0,y0,x1,y1 at 24352..24355 and returned as x,y,w,h,
        // e.g. stored 10,20,50,60 → 10,20,40,40.
        fn("clip") { a ->
            val prev = listOf(
                ram.get(24352), ram.get(24353),
                ram.get(24354) - ram.get(24352),
                ram.get(24355) - ram.get(24353),
            )
            // clip() with no arguments resets the clip; any argument at all takes the
            // clip(x,y,w,h,flag) path, with missing values read as 0.
            if (a.isEmpty()) gfx.resetClip()
            else gfx.clip(int(a, 0), int(a, 1), int(a, 2), int(a, 3), bool(a, 4))
            prev.map { Fix.fromInt(it) }
        }
        // Rebuilds the previous pattern word: the two bytes at 24369 go into the integer half and
        // bits 0..2 of byte 24371 go into fraction bits 15, 14 and 13.
        fn("fillp") { a ->
            val prev = ram.get(24371)
            val ext = ram.peek2(24369)
            // Worked example: a flag byte of 0b011 with ext 0x1234 gives 0x12340000 | 0x8000 |
            // 0x4000 = 0x1234C000.
            val prevInt = (ext shl 16) or
                ((prev and 0b1) shl 15) or ((prev and 0b10) shl 13) or ((prev and 0b100) shl 11)
            // The pattern is passed raw so its fraction bits reach fillp; the rebuilt previous
            // word is returned raw as well.
            gfx.fillp(num(a, 0))
            num(prevInt)
        }
        fn("print") { a -> print(a) }
        fn("flip") { console.waitFrame(); NONE }
        proc("line", ::graphicsLine)
        proc("rect", ::graphicsRect)
        proc("rectfill", ::graphicsRectFilled)
        procs(graphicsProcs())
        // Must come after procs(graphicsProcs()), which registers "map"; any earlier and the alias
        // would copy nil.
        interp.globals.rawset("mapdraw", interp.globals.rawget("map"))
    }

    /**
     * Two call shapes: up to two arguments print at the RAM cursor and then advance it, while
     * three or more print at an explicit position and leave the cursor alone. Both return the
     * right edge as a fixed-point integer.
     */
    private suspend fun print(a: List<Any?>): List<Any?> {
        val text = Interpreter.tostr(a.getOrNull(0))
        val r: Printer.Result
        val x: Int
        // Argument count alone picks the mode, so print(s, nil, nil) takes the positional branch
        // with x=y=0.
        if (a.size <= 2) {
            // print(text [, color]) draws at the cursor (0x5f25 colour, 0x5f26/0x5f27 cursor)
            val col = a.intOrNull(1) ?: ram.get(0x5f25)
            x = ram.get(0x5f26)
            val y = ram.get(0x5f27)
            // console::waitFrames is handed to the printer as a callback.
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
            // In positional mode only the colour is updated from the printer result.
            gfx.color(r.color)
            return int(r.right)
        }
        gfx.color(r.color)
        // After normal completion the cursor moves down one line at the original x, e.g. lastY 120
        // and lineHeight 6 give ny 126 > 122, so the screen scrolls 4 pixels and the cursor lands
        // at y 122.
        if (!r.stopped) {
            var ny = r.lastY + r.lineHeight
            val bottom = 122
            // scroll the screen up unless bit 0x40 of 0x5f36 disables it
            if (ny > bottom && (ram.get(0x5f36) and 0x40) == 0) {
                gfx.scroll(ny - bottom)
                ny = bottom
            }
            gfx.cursor(x, ny)
        } else {
            // When the printer reports it stopped, the cursor stays on the last line drawn, and x
            // is re-read from 0x5f26.
            gfx.cursor(ram.get(0x5f26), r.lastY)
        }
        return int(r.right)
    }

    private fun inputApi() {
        // With no arguments the whole button bitmask is returned as a fixed-point integer;
        // otherwise button a.int(0) for player a.int(1) (default 0) as a boolean.
        fn("btn") { a ->
            if (a.isEmpty()) {
                int(console.input.bits())
            } else {
                one(console.input.btn(a.int(0), a.int(1)))
            }
        }
        // Same shapes as btn, with the current console.fps passed through to the input layer.
        fn("btnp") { a ->
            if (a.isEmpty()) {
                int(console.input.btnpBits(console.fps))
            } else {
                one(console.input.btnp(a.int(0), a.int(1), console.fps))
            }
        }
    }

    private fun soundApi() = procs(soundProcs())

    private fun memoryApi() {
        // The count defaults to 1; n ≤ 1 returns one byte, larger n returns that many consecutive
        // bytes (at most 8192), e.g. peek(a,3) gives bytes a, a+1, a+2.
        fn("peek") { a ->
            val addr = a.int(0)
            val n = a.int(1, 1)
            if (n <= 1) {
                int(ram.get(addr))
            } else {
                List(minOf(n, 8192)) { Fix.fromInt(ram.get(addr + it)) }
            }
        }
        fn("peek2") { a ->
            val addr = a.int(0)
            val n = a.int(1, 1)
            if (n <= 1) {
                int(ram.peek2(addr))
            } else {
                // Two-byte reads step the address by 2 for each value.
                List(minOf(n, 8192)) { Fix.fromInt(ram.peek2(addr + it * 2)) }
            }
        }
        // Four-byte values are returned raw, as fixed-point words, with no Fix.fromInt conversion,
        // stepping by 4.
        fn("peek4") { a ->
            val addr = a.int(0)
            val n = a.int(1, 1)
            if (n <= 1) {
                num(ram.peek4(addr))
            } else {
                List(minOf(n, 8192)) { ram.peek4(addr + it * 4) }
            }
        }
        fn("cartdata") { a ->
            if (console.cartDataId != null) {
                one(false)
            } else {
                // Ids longer than 64 characters are cut to 64 before lookup.
                val id = Interpreter.tostr(a.getOrNull(0)).take(64) // truncated to 64
                console.cartDataId = id
                // Up to 64 saved values are copied four bytes apart from 0x5e00; extra entries are
                // ignored. The result tells whether saved data existed.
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
        // The slot index is masked with 63, so dget(65) reads slot 1; the value is returned raw.
        fn("dget") { a -> num(ram.peek4(0x5e00 + (a.int(0) and 63) * 4)) }
        procs(memoryProcs())
    }

    /**
     * Reseeds the generator; the 32 discarded steps run after both words are set, so nearby seeds
     * start from well-mixed states.
     */
    private fun srand(seed: Int) {
        // a zero seed falls back to a fixed constant
        rngA = if (seed == 0) 0xdeadbeef.toInt() else seed
        rngB = rngA xor 0xbead29ba.toInt()
        repeat(32) { nextRandom() }
    }

    /**
     * Rotates rngB by 16 bits, adds rngA, then folds the new rngB into rngA; all arithmetic wraps
     * at 32 bits.
     */
    private fun nextRandom(): Int {
        rngB = (rngB ushr 16 or (rngB shl 16)) + rngA
        rngA += rngB
        return rngB
    }

    /**
     * Advances the state even for m == 0, so rnd(0) still consumes a step.
     */
    private fun rnd(m: Int): Int {
        val r = nextRandom()
        if (m == 0) return 0 // rnd(0) is always 0
        // Both values are treated as unsigned 32-bit, so the result lies in [0, m) for positive m,
        // e.g. m = 65536 (1.0) gives a fixed-point fraction in [0,1); a negative m acts as a huge
        // unsigned bound.
        return (r.toLong() and 0xFFFFFFFFL).rem(m.toLong() and 0xFFFFFFFFL).toInt()
    }

    private fun mathApi() {
        // Compares raw fixed-point words, which order like the numbers they hold; missing
        // arguments count as 0.
        fn("max") { args -> num(maxOf(args.num(0), args.num(1))) }
        fn("min") { args -> num(minOf(args.num(0), args.num(1))) }
        // Returns the median, e.g. 5,1,3 → max(min(5,1)=1, min(max(5,1)=5, 3)=3) = 3.
        fn("mid") {
            args ->
            val a = args.num(0)
            val b = args.num(1)
            val c = args.num(2)
            num(maxOf(minOf(a, b), minOf(maxOf(a, b), c)))
        }
        fn("flr") { args -> num(Fix.flr(args.num(0))) }
        fn("ceil") { args -> num(Fix.ceil(args.num(0))) }
        fn("abs") { args -> num(abs(args.num(0))) }
        // Returns ±1.0 as a raw word; zero counts as positive and gives 65536.
        fn("sgn") { args -> num(if (args.num(0) < 0) -65536 else 65536) }
        fn("sqrt") {
            args ->
            val x = args.num(0)
            // Zero and negative inputs give 0 instead of NaN.
            num(if (x <= 0) 0 else Fix.fromDouble(sqrt(Fix.toDouble(x))))
        }
        // The angle is in turns, scaled by 2π, so cos(0.5) = cos(π) = -1.
        fn("cos") { args -> num(Fix.fromDouble(cos(Fix.toDouble(args.num(0)) * 2.0 * Math.PI))) }
        fn("sin") { args ->
            // PICO-8 sin returns the NEGATED sine (sin(0.25)=-1) and is turns-based.
            num(Fix.fromDouble(-sin(Fix.toDouble(args.num(0)) * 2.0 * Math.PI)))
        }
        fn("atan2") {
            args ->
            val dx = Fix.toDouble(args.num(0))
            val dy = Fix.toDouble(args.num(1))
            // Both components zero returns 16384, which is 0.25 in the 16.16 form used here.
            if (dx == 0.0 && dy == 0.0) {
                num(16384)
            } else {
                // Direction from origin to (dx,dy) using PICO-8's (negated sin,
                // cos) convention; turns, normalised to [0,1).
                var a = kotlin.math.atan2(-dy, dx) / (2.0 * Math.PI)
                if (a < 0) a += 1.0
                // Masking keeps only fraction bits, so a value that rounds up to 1.0 wraps to 0.
                num(Fix.fromDouble(a) and 0xFFFF)
            }
        }
        // A table argument picks a random array element; any other argument is a bound, and nil or
        // no argument means 1.0.
        fn("rnd") { args ->
            val arg = args.getOrNull(0)
            if (arg is LuaTable) {
                // rnd(table) -> a random element from the (array-part) table.
                val n = arg.length()
                if (n == 0) {
                    one(null)
                } else {
                    // rnd(n.0) lies in [0,n), so its integer part is 0..n-1 and the index 1..n,
                    // e.g. n=3 → index 1, 2 or 3.
                    one(arg.rawgetInt(1 + Fix.toInt(rnd(Fix.fromInt(n)))))
                }
            } else {
                num(
                    rnd(
                        if (args.isNotEmpty() && arg != null) {
                            args.num(0)
                        } else {
                            65536
                        },
                    ),
                )
            }
        }

        // Bit operations act on the raw fixed-point words, fraction bits included.
        fn("band") { args -> num(args.num(0) and args.num(1)) }
        fn("bor") { args -> num(args.num(0) or args.num(1)) }
        fn("bxor") { args -> num(args.num(0) xor args.num(1)) }
        fn("bnot") { args -> num(args.num(0).inv()) }
        fn("shl") { args -> num(Fix.shl(args.num(0), args.num(1))) }
        fn("shr") { args -> num(Fix.shr(args.num(0), args.num(1))) }
        fn("lshr") { args -> num(Fix.lshr(args.num(0), args.num(1))) }
        fn("rotl") { args -> num(Fix.rotl(args.num(0), args.num(1))) }
        fn("rotr") { args -> num(Fix.rotr(args.num(0), args.num(1))) }
        procs(mathProcs())
    }

    // ---------- string ----------

    private fun stringApi() {
        // No arguments gives ""; the second argument selects a format: true → 1, a number → its
        // integer part.
        fn("tostr") { a ->
            val v = a.getOrNull(0)
            if (a.isEmpty()) return@fn one("")
            val flag = a.getOrNull(1)
            val mode = when (flag) { true -> 1; is Int -> Fix.toInt(flag); else -> 0 }
            // Only numbers use the flags: bit 0 gives hex, bits 0 and 1 together give the raw word
            // as eight hex digits, e.g. 1.0 with mode 3 → "0x00010000", and bit 1 alone prints the
            // raw word in decimal, e.g. "65536".
            if (v is Int && mode != 0) {
                val hex = (mode and 1) != 0
                val fmt = (mode and 2) != 0
                one(when {
                    hex && fmt -> "0x" + v.toUInt().toString(16).padStart(8, '0')
                    hex -> Fix.toHexStr(v)
                    else -> v.toString()
                })
            } else one(Interpreter.tostr(v))
        }
        // The base argument is a flag set: bit 0 parses the text as hex, bit 1 shifts the parsed
        // word right 16 bits, and bit 2 turns a failed conversion into 0.
        fn("tonum") { a ->
            val v = a.getOrNull(0); val base = a.int(1)
            var r: Any? = when (v) {
                is Int -> v
                // Booleans convert to 1.0 (65536) or 0 before any flag handling.
                true -> 65536; false -> 0; is String -> {
                    val s = v.trim()
                    val parsed = if (base and 1 != 0) Fix.parse("0x$s") else Fix.parse(s)
                    if (parsed != null && base and 2 != 0) parsed shr 16 else parsed
                }
                else -> null
            }
            if (r == null && base and 4 != 0) r = 0
            one(r)
        }
        // Each code is masked to a byte, so chr(321) gives the character with code 65.
        fn("chr") { a -> interp.chargeString(a.size)
            val sb = StringBuilder()
            for (i in a.indices) sb.append((a.int(i) and 0xff).toChar())
            one(sb.toString())
        }
        fn("ord") { a ->
            val s = Interpreter.tostr(a.getOrNull(0) ?: return@fn NONE)
            val i = a.int(1, 1); val n = a.int(2, 1)
            // Charges 32 per requested character and returns one value per character; positions
            // outside 1..#s give nil, e.g. ord("abc",2,3) → b, c, nil.
            interp.charge(32L * maxOf(n, 0))
            // one return value per requested character
            (0 until maxOf(n, 0)).map { o -> val idx = i + o
                if (idx in 1..s.length) Fix.fromInt(s[idx - 1].code) else null }
        }
        // Lua-style substring with 1-based inclusive ends; a third argument of true returns the
        // single character at i.
        fn("sub") { a ->
            val s = a.getOrNull(0) as? String ?: Interpreter.tostr(a.getOrNull(0))
            var i = a.int(1, 1)
            var j = if (a.getOrNull(2) == true) i else a.int(2, -1)
            val n = s.length
            // Negative i counts from the end, e.g. "hello" with i=-3 → 3, and j defaulting to -1 →
            // 5 gives "llo"; i=0 is treated as 1.
            i = when { i < 0 -> maxOf(n + i + 1, 1); i == 0 -> 1; else -> i }
            j = when { j < 0 -> n + j + 1; j > n -> n; else -> j }
            // Empty when the range is reversed, e.g. j=-10 on "hello" becomes -4.
            if (i > j) return@fn one("")
            interp.chargeString(j - i + 1); one(s.substring(i - 1, j))
        }
        fn("split") { a ->
            val s = Interpreter.tostr(a.getOrNull(0))
            // The separator defaults to ","; pieces are converted to numbers unless a falsy third
            // argument is given.
            val sep = a.getOrNull(1) ?: ","; val asNum = a.size < 3 || a.bool(2)
            // cap estimates the piece count purely for the up-front charge; it does not limit the
            // split.
            val cap = when { sep is Int -> s.length / maxOf(1, Fix.toInt(sep)) + 1; sep == "" -> s.length; else -> s.length / maxOf(1, Interpreter.tostr(sep).length) + 1 }
            interp.charge(2L * s.length + cap * 64L)
            val parts = when {
                // A numeric separator splits into fixed-width chunks, e.g. split("abcde",2) →
                // "ab","cd","e"; "" splits into single characters.
                sep is Int -> s.chunked(maxOf(1, Fix.toInt(sep)))
                sep == "" -> s.map { it.toString() }
                else -> s.split(Interpreter.tostr(sep))
            }
            val t = LuaTable(parts.size)
            // Pieces that parse as numbers become numbers, others stay strings, e.g. "1,a" → {1,
            // "a"}.
            parts.forEachIndexed { idx, p -> val v: Any? = if (asNum) Fix.parse(p.trim()) ?: p else p
                t.rawsetInt(idx + 1, v) }
            one(t)
        }
        fn("type") { a -> one(Interpreter.typeName(a.getOrNull(0))) }
        // Aliases copy whatever tostr/tonum hold now, so they must follow the registrations above.
        interp.globals.rawset("tostring", interp.globals.rawget("tostr"))
        interp.globals.rawset("tonumber", interp.globals.rawget("tonum"))
    }

    private fun tableApi() {
        // Without an index the value goes at #t+1; an index is clamped into 1..#t+1. The added
        // value is returned.
        fn("add") { args ->
            val t = args.table(0) ?: return@fn NONE
            val v = args.getOrElse(1) { null }
            val at = args.intOrNull(2)
            if (at == null) {
                t.rawsetInt(t.length() + 1, v)
            } else {
                t.insert(at.coerceIn(1, t.length() + 1), v)
            }
            one(v)
        }
        fn("del") { args ->
            val t = args.table(0) ?: return@fn NONE
            val v = args.getOrElse(1) { null }
            // Removes only the first element equal to v (Kotlin ==) and returns it; no match
            // returns nothing.
            for (i in 1..t.length()) {
                if (t.rawgetInt(i) == v) {
                    t.removeAt(i)
                    return@fn one(v)
                }
            }
            NONE
        }
        // The index defaults to the last element and is clamped into 1..#t; an empty table returns
        // nil.
        fn("deli") { args ->
            val t = args.table(0) ?: return@fn NONE
            if (t.length() == 0) return@fn one(null)
            val at =
                args.int(1, t.length())
                    .coerceIn(1, t.length())
            one(t.removeAt(at))
        }
        // A non-table gives 0; without a value the non-nil entries in 1..#t are counted, otherwise
        // those equal to it.
        fn("count") { args ->
            val t = args.table(0) ?: return@fn int(0)
            if (args.size < 2) {
                int((1..t.length()).count { t.rawgetInt(it) != null })
            } else {
                val v = args.getOrElse(1) { null }
                var c = 0
                for (i in 1..t.length()) if (t.rawgetInt(i) == v) c++
                int(c)
            }
        }
        // all(t) → iterator over the values of t; without a table, an iterator that yields nothing.
        fn("all") { args ->
            val t =
                args.table(0)
                    ?: return@fn one(NativeFunction("all") { NONE })
            one(NativeFunction("all", ApiAllIterator(t, this@Api)))
        }
        // foreach(t, f) — calls f with each value of t.
        fn("foreach") { args ->
            val t = args.table(0) ?: return@fn NONE
            val f = args.getOrElse(1) { null }
            val iter = NativeFunction("all", ApiAllIterator(t, this@Api))
            while (true) {
                // The loop ends when the iterator's first result is nil or it returns no values.
                val vv = iter.call(interp, NONE).firstOrNull() ?: break
                interp.call(f, listOf(vv))
            }
            NONE
        }
        // inext(t, i) → i+1, t[i+1] (or nil at the end). Registered as a global and
        // used as the step function of ipairs.
        val inext =
            NativeFunction("inext") { a ->
                val t =
                    a.getOrNull(0)
                        ?: return@NativeFunction one(null)
                // The control value is converted to an integer and incremented; a missing value
                // reads as 0, so the first step visits index 1.
                val i = Fix.toInt(a.num(1)) + 1
                val v = interp.index(t, Fix.fromInt(i))
                // A nil element returns a single nil, which ends the loop.
                if (v == null) {
                    one(null)
                } else {
                    listOf(Fix.fromInt(i), v)
                }
            }
        // The same inext instance is also captured by ipairs below.
        interp.globals.rawset("inext", inext)

        // pairs(t) → iterate over all entries. A __pairs metamethod takes over; otherwise the
        // key list is snapshotted once and charged per key.
        fn("pairs") { args ->
            val t = args.getOrElse(0) { null }
            // pairs(nil) returns an iterator that yields nil at once instead of raising an error.
            if (t == null) return@fn listOf(EMPTY_ITERATOR, null, null)
            if (t !is LuaTable) throw LuaError("bad argument #1 to 'pairs' (table expected, got ${Interpreter.typeName(t)})")

            (t.metatable?.rawget("__pairs"))?.let { h ->
                return@fn interp.call(h, listOf(t)).take(3)
            }

            val keys = t.keys()
            interp.charge(32L * keys.size)
            // The pairs iterator walks the snapshot, so keys added during iteration are never
            // visited and keys removed mid-walk are not produced; the charge was taken once up
            // front for the whole snapshot.
            listOf(NativeFunction("pairs", ApiTableIterator(keys, t, this@Api)), t, null)
        }
        // ipairs(t) → iterate 1..#t (stops at first nil).
        fn("ipairs", ApiTableIpairs(inext))
        // next(t,k) → next key, value
        fn("next") { args ->
            val t = args.getOrElse(0) { null } as? LuaTable ?: throw LuaError("bad argument #1 to 'next' (table expected)")
            t.next(args.getOrElse(1) { null })?.let { listOf(it, t.rawget(it)) } ?: one(null)
        }
        // select("#", ...) → count; select(n, ...) → varargs from n.
        fn("select") { args ->
            val sel = args.getOrElse(0) { null }
            // "#" counts only the varargs, excluding the selector itself.
            if (sel == "#") return@fn int(args.size - 1)
            var n = args.int(0)
            // Negative n counts from the end, e.g. select(-1,a,b): size 3 → n=2 → subList(2,3) =
            // b; select(2,a,b,c) returns b,c.
            if (n < 0) n += args.size
            else if (n == 0) throw LuaError("bad argument #1 to 'select' (index out of range)")
            if (n < 1) throw LuaError("bad argument #1 to 'select' (index out of range)")
            // An index past the last vararg returns nothing.
            if (n >= args.size) NONE else args.subList(n, args.size)
        }
        // unpack(t[,i,j]) → t[i]..t[j], at most 8192 values.
        fn("unpack") { args ->
            val t = args.table(0) ?: return@fn NONE
            val i = args.int(1, 1)
            // j defaults to #t; at most 8192 values are produced, and 32 is charged per value.
            val j = args.int(2, t.length())
            if (j < i) return@fn NONE
            val n = minOf(j - i + 1, 8192)
            interp.charge(32L * n)
            (0 until n).map { t.rawgetInt(i + it) }
        }
        // table.pack(...) → {n=#, 1, 2, ...} (the natives pass varargs as a List).
        fn("pack") { args ->
            interp.charge(32L * args.size)
            // Values are stored at 1..n plus the field "n", so trailing nils are still counted.
            LuaTable(args.size).apply {
                args.forEachIndexed { i, v -> rawsetInt(i + 1, v) }
                rawset("n", Fix.fromInt(args.size))
            }.let { one(it) }
        }
        // Metatable + raw-access functions.
        fn("setmetatable") { args ->
            val t = args.getOrElse(0) { null } as? LuaTable ?: throw LuaError("bad argument #1 to 'setmetatable' (table expected)")
            // A second argument that is not a table, nil included, clears the metatable.
            val mt = args.getOrElse(1) { null } as? LuaTable
            t.metatable = mt
            one(t)
        }
        fn("getmetatable") { args ->
            val t = args.getOrElse(0) { null } as? LuaTable
            one(t?.metatable)
        }
        // A non-table first argument gives nil instead of raising an error.
        fn("rawget") { args -> one((args.getOrElse(0) { null } as? LuaTable)?.rawget(args.getOrElse(1) { null })) }
        fn("rawset") { args ->
            (args.getOrElse(0) { null } as? LuaTable)?.rawset(args.getOrElse(1) { null }, args.getOrElse(2) { null })
            one(args.getOrElse(0) { null })
        }
        // Compares with Kotlin ==, without any metamethods.
        fn("rawequal") { args -> one(args.getOrElse(0) { null } == args.getOrElse(1) { null }) }
        fn("rawlen") { args -> int(
            when (val t = args.getOrElse(0) { null }) {
                is LuaTable -> t.length()
                is String -> t.length
                else -> 0
            }
        ) }
    }

    /** Native iterator function returned by `all(t)`. */
    private fun allIterator(t: LuaTable): LuaFunction {
        var i = 0
        var previous: Any? = null
        return NativeFunction("all") {
            if (previous is LuaTable) {
                i++
            } else {
                i = 1
            }
            // rawgetInt yields nil past the end, which ends the generic for loop and resets the
            // cursor for the next call.
            previous = t.rawgetInt(i)
            listOf(previous)
        }
    }

    /** Coroutines, backed by a real interpreter-executed coroutine (see [LuaCoroutine]). */
    private fun coroutineApi() {
        // Raises a LuaError unless the first argument is a function.
        fn("cocreate") { a -> one(LuaCoroutine(a.getOrNull(0) as? LuaFunction ?: throw LuaError("bad argument #1 to 'cocreate' (function expected)"))) }
        fn("coresume") { a ->
            val co = a.getOrNull(0) as? LuaCoroutine ?: throw LuaError("bad argument #1 to 'coresume' (coroutine expected)")
            // Everything after the coroutine is passed as resume values; with none, NONE is
            // passed.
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
        // One lambda serves both time and t and returns console.timeBits raw.
        val time: suspend (List<Any?>) -> List<Any?> = { num(console.timeBits) }
        fn("time", time)
        fn("t", time)
        // Ids with special results come from statValue; all others go through stat() and are
        // returned as fixed-point integers.
        fn("stat") { a -> statValue(a.int(0)) ?: int(stat(a.int(0))) }
        // Logs only when devkit input is on; otherwise the call is ignored.
        proc("printh") { a -> if (devkit()) console.host.log(Interpreter.tostr(a.getOrNull(0))) }
        fn("assert", ApiSystemAssert())
        proc("export") { }
        proc("_set_mainloop_exists") { }
        proc("_pausemenu") { }
        proc("set_draw_slice") { }
        fn("_get_menu_item_selected") { int(0) }
        proc("trace") { }
        fn("ls") { one(null) }
        procs(systemProcs())
    }

    /** stat() ids whose result is not a plain integer; null for all other ids. */
    private fun statValue(n: Int): List<Any?>? = when (n) {
        // CPU load is returned as a fixed-point fraction.
        1 -> num(Fix.fromDouble(console.cpuLoad()))
        4 -> one("")
        6 -> one(console.runParam)
        // Keyboard queries answer only when devkit input is enabled; otherwise false or "".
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
        // Ids 7, 8 and 9 all report the target frame rate.
        7, 8, 9 -> console.fps
        in 16..19 -> console.audio.channelSfx(n - 16)
        in 20..23 -> console.audio.channelNote(n - 20)
        24 -> console.audio.currentPattern()
        25 -> console.audio.patternsPlayed()
        26 -> console.audio.patternTicks()
        // Mouse values read 0 unless the devkit bit is set.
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

    /**
     * pset passes a null colour when none is given, leaving the choice to Graphics.
     */
    private fun graphicsPset(it: List<Any?>) = gfx.pset(it.int(0), it.int(1), it.colorOrNull(2))

    /**
     * Zero or one argument resets the line state, two or three draw from the previous end point,
     * and four or more draw a full segment.
     */
    private fun graphicsLine(it: List<Any?>) = when (it.size) {
        0, 1 -> gfx.resetLine()
        2, 3 -> gfx.lineTo(it.int(0), it.int(1), it.colorOrNull(2))
        else -> gfx.line(it.int(0), it.int(1), it.int(2), it.int(3), it.colorOrNull(4))
    }

    private fun graphicsRect(it: List<Any?>) = gfx.rect(it.int(0), it.int(1), it.int(2), it.int(3), it.colorOrNull(4), false)

    private fun graphicsRectFilled(it: List<Any?>) = gfx.rect(it.int(0), it.int(1), it.int(2), it.int(3), it.colorOrNull(4), true)

    // --- graphics API ---
    private fun graphicsProcs(): List<Pair<String, (List<Any?>) -> Unit>> = listOf(
        "rrect" to { gfx.rrect(it.int(0), it.int(1), it.int(2), it.int(3), it.int(4), it.colorOrNull(5), false) },
        "rrectfill" to { gfx.rrect(it.int(0), it.int(1), it.int(2), it.int(3), it.int(4), it.colorOrNull(5), true) },
        "circ" to { gfx.circ(it.int(0), it.int(1), it.int(2, 4), it.colorOrNull(3), false) },
        "circfill" to { gfx.circ(it.int(0), it.int(1), it.int(2, 4), it.colorOrNull(3), true) },
        "oval" to { gfx.oval(it.int(0), it.int(1), it.int(2), it.int(3), it.colorOrNull(4), false) },
        "ovalfill" to { gfx.oval(it.int(0), it.int(1), it.int(2), it.int(3), it.colorOrNull(4), true) },
        "spr" to { // spr(n, x, y, w, h, flip_x, flip_y) — w,h in tiles
            // w and h are 16.16 fixed-point tile counts (default 1.0), turned into pixels here.
            val w = (it.num(3, 65536).toLong() * 8 shr 16).toInt()
            // Example: w = 1.5 tiles (98304) → 98304·8 = 786432, shifted right 16 → 12 pixels.
            val h = (it.num(4, 65536).toLong() * 8 shr 16).toInt()
            gfx.spr(it.int(0), it.int(1), it.int(2), w, h, it.bool(5), it.bool(6))
        },
        // sspr(sx, sy, sw, sh, dx, dy, [dw, dh], [flip_x, flip_y]) — dw and dh
        // default to sw and sh.
        "sspr" to { val sw = it.int(2); val sh = it.int(3)
            // The destination size falls back to the source size when dw/dh are missing.
            gfx.sspr(it.int(0), it.int(1), sw, sh, it.int(4), it.int(5),
                     it.int(6, sw), it.int(7, sh), it.bool(8), it.bool(9)) },

        "sset" to { gfx.sset(it.int(0), it.int(1), it.colorOrNull(2)) },

        // fset(n, [f,] v): the sprite flag byte at 0x3000; with three args a single
        // bit is set or cleared, otherwise the whole byte is written.
        "fset" to { a ->
            val idx = 12288 + (a.int(0) and 0xFF)
            // The bit number is masked to 0..7; a truthy value sets that bit, a falsy one clears
            // it.
            if (a.size >= 3) { val bit = 1 shl (a.int(1) and 7)
                if (a.bool(2)) ram.set(idx, ram.get(idx) or bit) else
                    ram.set(idx, ram.get(idx) and bit.inv()) } else ram.set(idx, a.int(1))
        },

        "mset" to { gfx.mset(it.int(0), it.int(1), it.int(2)) },
        // map(cel_x,cel_y,sx,sy,[cel_w,cel_h,layers]); the size defaults to the whole map.
        "map" to { val (w, h) = gfx.mapSize()
            // Layers default to 0.
            gfx.map(it.int(0), it.int(1), it.int(2), it.int(3), it.int(4, w), it.int(5, h), it.int(6)) },
        "tline" to { a ->
            if (a.size == 1) {
                // A single argument only sets the tline precision and draws nothing.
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
                // No first argument resets both the palettes and transparency.
                val t = a[0]
                if (t is LuaTable) { val p = a.int(1); for (k in t.keys()) {
                    // In table form every numeric key→value pair remaps a colour in palette
                    // a.int(1) (default 0); non-numeric entries are skipped.
                    val c0 = interp.toNumber(k) ?: continue; val c1 = interp.toNumber(t.rawget(k)) ?: continue
                    gfx.pal(Fix.toInt(c0), Fix.toInt(c1), p) } }
                else if (a.size == 1) gfx.resetPalette(a.int(0)) else gfx.pal(a.int(0), a.int(1), a.int(2)) } },
        "palt" to { a ->
            if (a.isEmpty()) gfx.resetTransparency() else if (a.size == 1) gfx.paltBits(a.int(0)) else gfx.palt(a.int(0), a.bool(1)) },

        "cursor" to { a -> gfx.cursor(a.int(0), a.int(1)); a.colorOrNull(2)?.let { gfx.colorBits(it) } },
    )

    // --- sound API ---
    private fun soundProcs(): List<Pair<String, (List<Any?>) -> Unit>> = listOf(
        "sfx" to { console.audio.sfx(it.int(0), it.int(1, -1), it.int(2), it.int(3)) },
        "music" to { console.audio.music(it.int(0), it.int(1), it.int(2)) },
    )

    // --- memory API ---
    private fun memoryProcs(): List<Pair<String, (List<Any?>) -> Unit>> = listOf(
        "poke" to { a ->
            val addr = a.int(0)
            // maxOf(size,2) makes poke(addr) still write once, storing 0; poke(a,1,2,3) writes a,
            // a+1, a+2.
            for (i in 1 until maxOf(a.size, 2)) ram.set(addr + i - 1, a.int(i))
        },
        "poke2" to { a ->
            val addr = a.int(0)
            for (i in 1 until maxOf(a.size, 2)) ram.poke2(addr + (i - 1) * 2, a.int(i))
        },
        "poke4" to { a ->
            val addr = a.int(0)
            // Four-byte pokes store raw words, so fixed-point fractions survive.
            for (i in 1 until maxOf(a.size, 2)) ram.poke4(addr + (i - 1) * 4, a.num(i))
        },
        "memcpy" to { ram.copy(it.int(0), it.int(1), it.int(2)) },
        "memset" to { ram.fill(it.int(0), it.int(1), it.int(2)) },
        "reload" to reload@{ a ->
            // reload(dest_addr, src_addr, len, [filename]) — copy cart ROM bytes
            // into RAM. With a filename the bytes come from that cart, and nothing
            // is copied if it can't be found. Source bytes outside the ROM are skipped.
            val dest = a.int(0); val src = a.int(1); val len = a.int(2, 0x4300)
            // The length defaults to 0x4300.
            val name = a.getOrNull(3)
            // An unknown cart name returns before anything is copied.
            val other = if (name == null) null else console.otherCart(Interpreter.tostr(name)) ?: return@reload
            val src8 = (other ?: console.cart).rom
            for (i in 0 until len) {
                // Source offsets outside 0..0x42ff are skipped while the destination index keeps
                // advancing.
                val s = src + i; if (s !in 0 until 0x4300) continue
                ram.set(dest + i, src8[s].toInt()) }
        },
        "cstore" to { },
        // dset(i, v): persistent cart data slot i (0..63) at 0x5e00.
        "dset" to { a -> ram.poke4(24064 + (a.int(0) and 0x3f) * 4, a.num(1)); console.cartDataDirty = true },
    )

    // --- math API ---
    private fun mathProcs(): List<Pair<String, (List<Any?>) -> Unit>> = listOf(
        "srand" to { srand(it.num(0)) },
    )

    // --- system API ---
    private fun systemProcs(): List<Pair<String, (List<Any?>) -> Unit>> = listOf(
        "log" to { console.host.log(Interpreter.tostr(it.getOrNull(0))) },

        // menuitem(index, [label], [callback]): index 1..5; a missing label clears the slot.
        "menuitem" to menuitem@{
            // Slots are 1..5 in Lua and 0..4 in the array; anything else is ignored.
            val idx = (it.int(0) - 1)
            if (idx !in 0..4) return@menuitem
            val cb = it.getOrNull(2) as? LuaFunction
            // A nil label stores null and clears the slot.
            console.menu.items[idx] = (it.getOrNull(1)?.let {
                if (cb != null) PauseMenu.Item(PauseMenu.label(it), cb) else PauseMenu.Item(
                    PauseMenu.label(it),
                    // no callback: selecting the item does nothing
                    NativeFunction("menuitem") { emptyList<Any?>() }
                )
            })
        },

        "extcmd" to {
            // Unrecognised commands do nothing.
            when (Interpreter.tostr(it.getOrNull(0))) {
                "shutdown" -> console.requestStop(null)
                "pause" -> console.requestPause()
                "reset" -> console.requestRestart(null)
                "go_back" -> console.goBack()
                "breadcrumb" -> console.goBack()
                else -> {}
            }
        },
        "_set_fps" to { console.fps = it.int(0, 30).coerceIn(1, 60) },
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
            // Optional second and third arguments are converted to strings only when present.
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

    companion object {
        // Yields nil on its first call, so the loop ends immediately.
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
