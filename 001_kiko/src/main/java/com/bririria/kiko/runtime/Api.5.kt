package com.bririria.kiko.runtime

import com.bririria.kiko.lua.Fix
import com.bririria.kiko.lua.Interpreter
import com.bririria.kiko.lua.LuaTable
import com.bririria.kiko.lua.NONE

// This file shows one part of the Api class: the string library, which is
// registered into the globals as a set of native functions.
// Members used here but declared in other parts of the class:
//   val EMPTY_ITERATOR: NativeFunction (companion object)
//   private fun List<Any?>.int(i: Int, def: Int = <default>): Int
//   private fun List<Any?>.bool(i: Int): Boolean
//   fun one(v: Any?): List<Any?>
//   private fun fn(name: String, body: suspend (List<Any?>) -> List<Any?>)
class Api(private val interp: Interpreter) {

    // ---------- string ----------

    private fun stringApi() {
        fn("tostr") { a ->
            val v = a.getOrNull(0)
            if (a.isEmpty()) return@fn one("")
            val flag = a.getOrNull(1)
            // A true flag means mode 1, an Int flag is read as a fixed-point number, and anything
            // else means mode 0, which falls through to plain tostr.
            val mode = when (flag) { true -> 1; is Int -> Fix.toInt(flag); else -> 0 }
            if (v is Int && mode != 0) {
                val hex = (mode and 1) != 0
                val fmt = (mode and 2) != 0
                one(when {
                    // With both bits set, the raw bits are printed as unsigned hex padded to eight
                    // digits, so -1 gives 0xffffffff.
                    hex && fmt -> "0x" + v.toUInt().toString(16).padStart(8, '0')
                    hex -> Fix.toHexStr(v)
                    else -> v.toString()
                })
            } else one(Interpreter.tostr(v))
        }
        fn("tonum") { a ->
            val v = a.getOrNull(0); val base = a.int(1)
            var r: Any? = when (v) {
                is Int -> v
                // true converts to 65536, which is 1.0 when the low 16 bits hold the fraction.
                true -> 65536; false -> 0; is String -> {
                    val s = v.trim()
                    val parsed = if (base and 1 != 0) Fix.parse("0x$s") else Fix.parse(s)
                    // Bit 2 shifts the parsed value right by 16, keeping only the integer part of
                    // the fixed-point result.
                    if (parsed != null && base and 2 != 0) parsed shr 16 else parsed
                }
                else -> null
            }
            // Bit 4 turns a failed conversion into 0 instead of null.
            if (r == null && base and 4 != 0) r = 0
            one(r)
        }
        fn("chr") { a -> interp.chargeString(a.size)
            val sb = StringBuilder()
            // Only the low byte of each argument is kept, so 256 becomes character 0.
            for (i in a.indices) sb.append((a.int(i) and 0xff).toChar())
            one(sb.toString())
        }
        fn("ord") { a ->
            val s = Interpreter.tostr(a.getOrNull(0) ?: return@fn NONE)
            val i = a.int(1, 1); val n = a.int(2, 1)
            interp.charge(32L * maxOf(n, 0))
            // one return value per requested character
            (0 until maxOf(n, 0)).map { o -> val idx = i + o
                // Indices are 1-based, and positions outside the string return null rather than
                // failing.
                if (idx in 1..s.length) Fix.fromInt(s[idx - 1].code) else null }
        }
        fn("sub") { a ->
            val s = a.getOrNull(0) as? String ?: Interpreter.tostr(a.getOrNull(0))
            var i = a.int(1, 1)
            var j = if (a.getOrNull(2) == true) i else a.int(2, -1)
            val n = s.length
            // Negative indices count from the end, so on a 5-character string i = -2 becomes 4 and
            // j = -1 becomes 5.
            i = when { i < 0 -> maxOf(n + i + 1, 1); i == 0 -> 1; else -> i }
            j = when { j < 0 -> n + j + 1; j > n -> n; else -> j }
            if (i > j) return@fn one("")
            interp.chargeString(j - i + 1); one(s.substring(i - 1, j))
        }
        fn("split") { a ->
            val s = Interpreter.tostr(a.getOrNull(0))
            val sep = a.getOrNull(1) ?: ","; val asNum = a.size < 3 || a.bool(2)
            // The cap estimates how many parts the split can make, so the charge is applied before
            // the work is done.
            val cap = when { sep is Int -> s.length / maxOf(1, Fix.toInt(sep)) + 1; sep == "" -> s.length; else -> s.length / maxOf(1, Interpreter.tostr(sep).length) + 1 }
            interp.charge(2L * s.length + cap * 64L)
            val parts = when {
                sep is Int -> s.chunked(maxOf(1, Fix.toInt(sep)))
                sep == "" -> s.map { it.toString() }
                else -> s.split(Interpreter.tostr(sep))
            }
            val t = LuaTable(parts.size)
            // With no third argument, parts that parse as numbers are stored as numbers.
            parts.forEachIndexed { idx, p -> val v: Any? = if (asNum) Fix.parse(p.trim()) ?: p else p
                t.rawsetInt(idx + 1, v) }
            one(t)
        }
        fn("type") { a -> one(Interpreter.typeName(a.getOrNull(0))) }
        interp.globals.rawset("tostring", interp.globals.rawget("tostr"))
        interp.globals.rawset("tonumber", interp.globals.rawget("tonum"))
    }

}
