/*
 * Evaluates a non-short-circuit binary operator, always evaluating the left operand and then the
 * right. When both values are Int, most operators are computed right here, some through Fix
 * helpers. Every other case goes to the interpreter's binary routine.
 */
package com.bririria.kiko.lua

/** Arithmetic / bitwise / relational / equality — anything not short-circuit. int×int inline; else interp.binary. */
internal class BinExpr(
    private val op: T,
    private val a: Expr,
    private val b: Expr,
) : Expr() {
    override suspend fun eval(f: Frame): Any? {
        val x = a.eval(f)
        val y = b.eval(f)
        // The fast path needs both values to be Int: 2 + 3 returns 5 here, while 2 + 3.0 skips to
        // interp.binary.
        if (x is Int && y is Int) {
            when (op) {
                // Kotlin Int arithmetic wraps, so Int.MAX_VALUE + 1 gives Int.MIN_VALUE.
                T.PLUS -> return x + y
                T.MINUS -> return x - y
                T.STAR -> return Fix.mul(x, y)
                T.SLASH -> return Fix.div(x, y)
                T.PERCENT -> return Fix.mod(x, y)
                T.BACKSLASH -> return Fix.idiv(x, y)
                T.LT -> return x < y
                T.LE -> return x <= y
                T.GT -> return x > y
                T.GE -> return x >= y
                T.EQ -> return x == y
                T.NE -> return x != y
                T.AMP -> return x and y
                T.PIPE -> return x or y
                // XOR and TILDE both mean bitwise exclusive-or on two ints.
                T.XOR, T.TILDE -> return x xor y
                T.SHL -> return Fix.shl(x, y)
                T.SHR -> return Fix.shr(x, y)
                T.LSHR -> return Fix.lshr(x, y)
                T.ROTL -> return Fix.rotl(x, y)
                T.ROTR -> return Fix.rotr(x, y)
                T.CARET -> return Fix.pow(x, y)
                else -> { /* fall through */ }
            }
        }
        // Reached for non-Int operands or unlisted operators, and passes the operand expressions
        // too.
        return f.interp.binary(op, x, y, a, b)
    }
}
