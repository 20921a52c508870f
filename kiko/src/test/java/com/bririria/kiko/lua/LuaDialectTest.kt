/*
 * Runs short carts through the run helper and compares the whole output with expected strings. The
 * helper returns the cart's log lines joined by spaces, or its error text. The tests cover
 * fixed-point arithmetic, number parsing, strings, every loop form, closures, metatables,
 * coroutines, the dialect's extra operators and error messages. One test uses Interpreter.load
 * directly to check a chunk's return values and varargs.
 */
package com.bririria.kiko.lua

import com.bririria.kiko.now
import com.bririria.kiko.run
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class LuaDialectTest {
    @Test
    fun `a chunk loaded by the interpreter runs and returns its values`() {
        val interp = Interpreter()
        // The chunk's ... receives the call's arguments, so its second return value is the 7
        // passed in.
        val chunk = interp.load("local function fib(n) if n < 2 then return n end return fib(n-1) + fib(n-2) end return fib(10), ...")
        // now works here because nothing in the chunk suspends.
        val values = now { chunk.call(interp, listOf(Fix.fromInt(7))) }
        assertEquals(listOf<Any?>(Fix.fromInt(55), Fix.fromInt(7)), values)
    }

    @Test
    fun `numbers are 16 16 fixed point`() {
        // -7\2 floors to -4, and -7%3 takes the divisor's sign to give 2; 5/0 and -5/0 saturate to
        // plus or minus 32767.9999; -8>>>28 keeps only the raw value 15, which prints as 0.0002.
        assertEquals(
            "0.3333 -4 2 32767.9999 -32767.9999 16.5 3 1024 16 -4 0.0002 -1.25 0.5 0x0001.8000",
            run("""log(1/3) log(-7\2) log(-7%3) log(5/0) log(-5/0) log(0x10.8) log(0b11) log(2^10) log(1<<4)
                log(-8>>1) log(-8>>>28) log(-1.25) log(tostr(.5)) log(tostr(1.5, true))"""),
        )
        // Sums and products wrap; a shift count of 32 or more empties the value.
        assertEquals("-32768 -25536 0 0xffff.ffff 1.5", run("log(32767 + 1) log(200 * 200) log(1 << 32) log(tostr(-1 >> 40, true)) log(3 % -1.5 + 1.5)"))
    }

    @Test
    fun `number literals and tonum read decimal hex and binary and reject malformed ones`() {
        // tonum accepts " 12 " with its spaces; a second point, an empty string or a bare 0x gives
        // nil.
        assertEquals("31.5 5.5 -0.5 12 [nil] [nil] [nil]", run("log(tonum('0x1f.8')) log(0b101.1) log(tonum('-.5')) log(tonum(' 12 ')) log(tonum('1.2.3')) log(tonum('')) log(tonum('0x'))"))
        // A malformed literal is a syntax error that quotes the token.
        assertTrue(run("x = 1.2.3").startsWith("syntax error line 1: malformed number near '1.2.3'"), run("x = 1.2.3"))
    }

    @Test
    fun `strings concatenate numbers and have a length`() {
        // #{1,2,3} counts entries, ('abc')[2] indexes a string by character, and 1/2 concatenates
        // as 0.5.
        assertEquals("a1b 3 3 b 0.5x", run("log('a'..1 ..'b') log(#'abc') log(#{1,2,3}) log(('abc')[2]) log(1/2 ..'x')"))
        // The error names the field whose value was nil.
        assertTrue(run("local s = 'x' log(s.y.z)").startsWith("runtime error line 1: attempt to index a nil value (field 'y')"))
        assertTrue(run("log(#nil)").startsWith("runtime error line 1: attempt to get length of a nil value"))
    }

    @Test
    fun `control flow takes every branch and loop form`() {
        // Covers if/elseif, both one-line if forms, the shorthand while, a repeat whose until sees
        // the body's local j, a descending fractional for, ipairs, and a goto that skips 3 with a
        // break at 6.
        assertEquals(
            "b short do 3 3 1 0.75 0.5 0.25 0 10 20 1 2 4 5",
            run(
                """
                local v = 2
                if v == 1 then log('a') elseif v == 2 then log('b') else log('c') end
                if (v > 1) log('short')
                if (v < 1) do log('x') else log('do') end
                local n = 0 while (n < 3) n += 1
                log(n)
                local i = 0 repeat local j = i i += 1 until j >= 2
                log(i)
                for k = 1, 0, -0.25 do log(k) end
                for _, x in ipairs({10, 20}) do log(x) end
                for k = 1, 10 do if k == 3 then goto skip end if k == 6 then break end log(k) ::skip:: end
                """,
            ),
        )
        // A break inside a do block still ends the enclosing while.
        assertEquals("done", run("while true do do break end end log('done')"))
    }

    @Test
    fun `functions close over variables and pass multiple values`() {
        // fs returns 1, 2 and 3 because each iteration has its own i; #{two(), two()} is 3 because
        // only the last call expands, and (two()) cuts the results to one value.
        assertEquals(
            "55 2 123 7 3 2 3 1 3",
            run(
                """
                local function fib(n) if n < 2 then return n end return fib(n-1) + fib(n-2) end
                log(fib(10))
                local function counter() local c = 0 return function() c += 1 end, function() return c end end
                local inc, get = counter() inc() inc() log(get())
                local fs = {} for i = 1, 3 do fs[i] = function() return i end end log(fs[1]()..fs[2]()..fs[3]())
                local o = {v = 5} function o:add(x) return self.v + x end log(o:add(2))
                local function count(...) return select('#', ...) end log(count(1, nil, 3))
                local function two() return 1, 2 end
                log(#{two()}) log(#{two(), two()}) log(#{(two())})
                local function last(...) local a, b, c = ... return c end log(last(1, 2, 3))
                """,
            ),
        )
    }

    @Test
    fun `metatables supply the events`() {
        // rawlen(a) bypasses __len and gives 0, so adding 42 gives 42; __le always returns false
        // even though a.n is less than b.n.
        assertEquals(
            "1 k! 9 21 3 true true false cc 42 42",
            run(
                """
                local base = {x = 1} local t = setmetatable({}, {__index = base}) log(t.x)
                local f = setmetatable({}, {__index = function(_, k) return k .. '!' end}) log(f.k)
                local store = {} local w = setmetatable({}, {__newindex = function(_, k, v) store[k] = v * 3 end}) w.a = 3 log(store.a)
                local c = setmetatable({}, {__call = function(_, a) return a * 3 end}) log(c(7))
                local mt = {__add = function(a, b) return a.n + b.n end, __eq = function() return true end,
                  __lt = function(a, b) return a.n < b.n end, __le = function() return false end,
                  __concat = function() return 'cc' end, __len = function() return 42 end}
                local a, b = setmetatable({n = 1}, mt), setmetatable({n = 2}, mt)
                log(a + b) log(a == b) log(a < b) log(a <= b) log(a .. 'x') log(#a) log(rawlen(a) + 42)
                """,
            ),
        )
    }

    @Test
    fun `coroutines pass values both ways`() {
        // The first resume passes 1 and receives 2 from yield; the second resumes yield with 10,
        // so the body returns 20; a resume of the dead coroutine gives false and the message.
        assertEquals(
            "true 2 suspended 20 dead false cannot resume dead coroutine",
            run(
                """
                local co = cocreate(function(a) local b = yield(a + 1) return b * 2 end)
                local ok, v = coresume(co, 1) log(ok) log(v) log(costatus(co))
                ok, v = coresume(co, 10) log(v) log(costatus(co))
                log(coresume(co)) log(select(2, coresume(co)))
                """,
            ),
        )
    }

    @Test
    fun `the dialect's extra operators`() {
        // 5 ^^ 3 is 6 and 1 <<> 1 is 2; 0x8000 wraps to -32768, which >>> 1 turns into 16384;
        // poke4 stores the low byte first, so @ reads 1 and 239 and % reads 0xef01 as -4351.
        assertEquals(
            "8 2 6 9 true 6 2 16384 3 -1 1 239 -4351 -1412567295 6",
            run(
                """
                local a = 5 a += 3 log(a) a -= 6 log(a) a *= 3 log(a) a ..= '' a = tonum(a) a += 3 log(a)
                log(1 != 2) log(5 ^^ 3) log(1 <<> 1) log(0x8000 >>> 1) log(7 \ 2) log(-1 \ 3)
                poke4(0x8000, 0xabcd.ef01) log(@0x8000) log(@0x8001) log(%0x8000) log(tostr($0x8000, 2))
                ?"hi"
                log(@0x5f27)
                """,
            ),
        )
    }

    @Test
    fun `errors name their line and the variable`() {
        assertTrue(run("x = 1\n\nif then").startsWith("syntax error line 3:"), run("x = 1\n\nif then"))
        val cases = mapOf(
            "local t = {}\nnofunc()" to "line 2: attempt to call a nil value (global 'nofunc')",
            "t = {}\nlog(t.y.z)" to "line 2: attempt to index a nil value (field 'y')",
            "log(1 < 'a')" to "line 1: attempt to compare number with string",
            "local z = {}\n\nlog(z + 1)" to "line 3: attempt to perform arithmetic on a table value (local 'z')",
            "function f()\n error_here()\nend\nf()" to "line 2: attempt to call a nil value (global 'error_here')",
        )
        for ((code, message) in cases) assertEquals("runtime error $message", run(code).lines().first(), code)
        // load throws LuaSyntaxError instead of returning error text.
        assertFailsWith<LuaSyntaxError> { Interpreter().load("x = = 1") }
    }
}
