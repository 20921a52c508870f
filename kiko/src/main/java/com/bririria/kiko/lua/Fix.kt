package com.bririria.kiko.lua

import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Signed 16.16 fixed-point numbers held in an [Int]: 1.0 is `0x10000`. Results that leave the
 * range wrap or saturate; nothing here throws.
 */
object Fix {
    /** The largest value, 0x7fff.ffff; a division by zero gives it with the dividend's sign. */
    private const val MAX = 0x7fffffff

    /**
     * Only i in -32768..32767 survives the shift; fromInt(3) is 196608.
     */
    fun fromInt(i: Int): Int = i shl 16

    /** The whole part, rounding down. */
    fun toInt(v: Int): Int = v shr 16

    /** Rounds to the nearest step; NaN is 0 and out-of-range values saturate. */
    fun fromDouble(d: Double): Int =
        if (d.isNaN()) 0 else (d * 65536.0).roundToLong().coerceIn(-MAX.toLong() - 1, MAX.toLong()).toInt()

    fun toDouble(v: Int): Double = v / 65536.0

    /**
     * The 64-bit product holds the full 32.32 result before shifting back. 1.5 * 2.0 is 0x18000 *
     * 0x20000 shr 16 = 0x30000.
     */
    fun mul(a: Int, b: Int): Int = ((a.toLong() * b) shr 16).toInt()

    fun div(a: Int, b: Int): Int {
        // The sign comes from a alone, so 0 / 0 gives MAX.
        if (b == 0) return if (a < 0) -MAX else MAX
        return ((a.toLong() shl 16) / b).coerceIn(-MAX.toLong() - 1, MAX.toLong()).toInt()
    }

    /** Lua's modulo: the result takes the divisor's sign, so `-7 % 3` is 2. */
    fun mod(a: Int, b: Int): Int = if (b == 0) 0 else Math.floorMod(a, b)

    /** Integer division (`\`), rounding down. */
    fun idiv(a: Int, b: Int): Int {
        if (b == 0) return if (a < 0) -MAX else MAX
        // Both operands carry the same scale, so the raw quotient is already whole and is moved
        // back to the high half. 7.5 \ 2.0 is 3.0, and -7.5 \ 2.0 is -4.0.
        return (Math.floorDiv(a.toLong(), b.toLong()) shl 16).toInt()
    }

    /**
     * The result goes through Double, so it rounds to the nearest step and saturates, and a NaN
     * result becomes 0.
     */
    fun pow(a: Int, b: Int): Int = fromDouble(toDouble(a).pow(toDouble(b)))

    // Shift counts are the whole part of the second operand; a negative count shifts the other way.
    fun shl(a: Int, b: Int): Int {
        val n = toInt(b)
        // Counts of 32 or more clear every bit; Kotlin's shl alone would use only the low five
        // bits of the count.
        return when {
            n < 0 -> shr(a, fromInt(-n))
            n >= 32 -> 0
            else -> a shl n
        }
    }

    fun shr(a: Int, b: Int): Int {
        val n = toInt(b)
        return when {
            n < 0 -> shl(a, fromInt(-n))
            // An arithmetic shift by 32 or more leaves only the sign, so the raw result is 0 or
            // -1.
            n >= 32 -> a shr 31
            else -> a shr n
        }
    }

    fun lshr(a: Int, b: Int): Int {
        val n = toInt(b)
        return when {
            // A negative count shifts left, the same as shl.
            n < 0 -> shl(a, fromInt(-n))
            n >= 32 -> 0
            else -> a ushr n
        }
    }

    /**
     * Integer.rotateLeft uses only the low five bits of the count, so 33 rotates by 1 and negative
     * counts rotate the other way.
     */
    fun rotl(a: Int, b: Int): Int = Integer.rotateLeft(a, toInt(b))

    fun rotr(a: Int, b: Int): Int = Integer.rotateRight(a, toInt(b))

    /**
     * Clearing the fraction bits rounds negatives down too: -1.5 (0xFFFE8000) becomes -2.0.
     */
    fun flr(v: Int): Int = v and 0xFFFF.inv()

    /**
     * ceil(x) is -floor(-x), so 1.25 gives 2.0.
     */
    fun ceil(v: Int): Int = -flr(-v)

    /**
     * Reads decimal (`12`, `1.5`, `.5`), hex (`0x1f.8`) or binary (`0b101.1`) with an optional
     * leading `-`; null when [s] is not such a number.
     */
    fun parse(s: String): Int? {
        var i = 0
        val negative = s.startsWith("-")
        if (negative) i++
        var radix = 10
        // A character must follow the 0, so a lone "0" stays decimal.
        if (s.length > i + 1 && s[i] == '0' && s[i + 1].lowercaseChar() in "xb") {
            radix = if (s[i + 1].lowercaseChar() == 'x') 16 else 2
            i += 2
        }
        var whole = 0L
        var fraction = 0.0
        var scale = 1.0
        var digits = 0
        var point = false
        while (i < s.length) {
            val c = s[i++]
            // Only the first '.' counts as the point; a second one is not a digit and makes the
            // result null.
            if (c == '.' && !point) {
                point = true
                continue
            }
            val d = Character.digit(c, radix)
            if (d < 0) return null
            digits++
            if (point) {
                scale /= radix
                fraction += d * scale
            } else {
                // Only the low 16 bits of the whole part survive, so larger numbers wrap.
                whole = (whole * radix + d) and 0xFFFF
            }
        }
        if (digits == 0) return null
        // The fraction may round up to 65536 and carry into the whole part. A whole part of 0x8000
        // or more wraps negative, so 32768 parses as -32768.
        val v = ((whole shl 16) + (fraction * 65536.0).roundToLong()).toInt()
        return if (negative) -v else v
    }

    /** Whole numbers print without a point, fractions with at most four decimals (`0.3333`). */
    fun toStr(v: Int): String {
        // Widened to Long so that Int.MIN_VALUE (-32768.0) has an exact magnitude.
        val magnitude = kotlin.math.abs(v.toLong())
        val whole = magnitude shr 16
        // Rounded to four places, but never up into the next whole number.
        val decimals = minOf(9999L, ((magnitude and 0xFFFF) * 10000 + 32768) shr 16)
        // A value that rounds to zero at four places prints without a sign, so raw -1 prints "0".
        val sign = if (v < 0 && (whole != 0L || decimals != 0L)) "-" else ""
        if (decimals == 0L) return "$sign$whole"
        // Trailing zeros are trimmed: 0x8000 gives decimals 5000 and prints "0.5", and 0x0080
        // gives 20 and prints "0.002".
        return "$sign$whole." + decimals.toString().padStart(4, '0').trimEnd('0')
    }

    /** `0x` + four hex digits + `.` + four hex digits: 1.5 is `0x0001.8000`. */
    fun toHexStr(v: Int): String = "0x%04x.%04x".format(v ushr 16, v and 0xFFFF)
}
