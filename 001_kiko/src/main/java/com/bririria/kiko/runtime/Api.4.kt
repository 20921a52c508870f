package com.bririria.kiko.runtime

import com.bririria.kiko.lua.Fix
import com.bririria.kiko.lua.LuaTable
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Api {
    private fun mathApi() {
        fn("max") { args -> num(maxOf(args.num(0), args.num(1))) }
        fn("min") { args -> num(minOf(args.num(0), args.num(1))) }
        fn("mid") {
            args ->
            val a = args.num(0)
            val b = args.num(1)
            val c = args.num(2)
            // Median of three: for (1, 5, 3), minOf(1,5)=1 and minOf(5,3)=3, so the result is 3.
            num(maxOf(minOf(a, b), minOf(maxOf(a, b), c)))
        }
        fn("flr") { args -> num(Fix.flr(args.num(0))) }
        fn("ceil") { args -> num(Fix.ceil(args.num(0))) }
        fn("abs") { args -> num(abs(args.num(0))) }
        // Values are 16.16 fixed point, so 65536 is 1.0. Zero counts as positive and yields 1, not
        // 0.
        fn("sgn") { args -> num(if (args.num(0) < 0) -65536 else 65536) }
        fn("sqrt") {
            args ->
            val x = args.num(0)
            // Zero or negative input returns 0 instead of NaN.
            num(if (x <= 0) 0 else Fix.fromDouble(sqrt(Fix.toDouble(x))))
        }
        fn("cos") { args -> num(Fix.fromDouble(cos(Fix.toDouble(args.num(0)) * 2.0 * Math.PI))) }
        fn("sin") { args ->
            // PICO-8 sin returns the NEGATED sine (sin(0.25)=-1) and is turns-based.
            num(Fix.fromDouble(-sin(Fix.toDouble(args.num(0)) * 2.0 * Math.PI)))
        }
        fn("atan2") {
            args ->
            val dx = Fix.toDouble(args.num(0))
            val dy = Fix.toDouble(args.num(1))
            if (dx == 0.0 && dy == 0.0) {
                // A zero vector has no direction, so it returns 16384, which is 0.25 turns.
                num(16384)
            } else {
                // Direction from origin to (dx,dy) using PICO-8's (negated sin,
                // cos) convention; turns, normalised to [0,1).
                var a = kotlin.math.atan2(-dy, dx) / (2.0 * Math.PI)
                if (a < 0) a += 1.0
                // The mask keeps only the fraction, so an angle that rounds up to 1.0 wraps to 0.
                num(Fix.fromDouble(a) and 0xFFFF)
            }
        }
        fn("rnd") { args ->
            val arg = args.getOrNull(0)
            if (arg is LuaTable) {
                // rnd(table) -> a random element from the (array-part) table.
                val n = arg.length()
                // An empty table yields nil instead of indexing.
                if (n == 0) {
                    one(null)
                } else {
                    // Adding 1 turns the floored offset into Lua's 1-based index.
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
        // Accepted but ignored, so seeding has no effect.
        proc("srand") { }

        fn("band") { args -> num(args.num(0) and args.num(1)) }
        fn("bor") { args -> num(args.num(0) or args.num(1)) }
        fn("bxor") { args -> num(args.num(0) xor args.num(1)) }
        fn("bnot") { args -> num(args.num(0).inv()) }
        fn("shl") { args -> num(Fix.shl(args.num(0), args.num(1))) }
        fn("shr") { args -> num(Fix.shr(args.num(0), args.num(1))) }
        fn("lshr") { args -> num(Fix.lshr(args.num(0), args.num(1))) }
        fn("rotl") { args -> num(Fix.rotl(args.num(0), args.num(1))) }
        fn("rotr") { args -> num(Fix.rotr(args.num(0), args.num(1))) }
    }
}
