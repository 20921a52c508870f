package com.bririria.kiko.runtime

import com.bririria.kiko.lua.Fix
import com.bririria.kiko.lua.Interpreter
import com.bririria.kiko.lua.LuaError
import com.bririria.kiko.lua.LuaTable
import com.bririria.kiko.lua.NONE
import com.bririria.kiko.lua.NativeFunction

class Api(
    private val interp: Interpreter,
) {
    private fun tableApi() {
        fn("add") { args ->
            val t = args.table(0) ?: return@fn NONE
            val v = args.getOrElse(1) { null }
            val at = args.intOrNull(2)
            if (at == null) {
                t.rawsetInt(t.length() + 1, v)
            } else {
                // The position is clamped to 1..#t+1, so add(t, v, 0) inserts at the front and
                // add(t, v, 99) on a three-item table appends at 4.
                t.insert(at.coerceIn(1, t.length() + 1), v)
            }
            one(v)
        }
        fn("del") { args ->
            val t = args.table(0) ?: return@fn NONE
            val v = args.getOrElse(1) { null }
            for (i in 1..t.length()) {
                if (t.rawgetInt(i) == v) {
                    // Only the first matching entry is removed; later duplicates stay.
                    t.removeAt(i)
                    return@fn one(v)
                }
            }
            NONE
        }
        fn("deli") { args ->
            val t = args.table(0) ?: return@fn NONE
            // An empty table returns nil explicitly, since clamping into 1..0 would throw.
            if (t.length() == 0) return@fn one(null)
            val at =
                args.int(1, t.length())
                    .coerceIn(1, t.length())
            one(t.removeAt(at))
        }
        fn("count") { args ->
            val t = args.table(0) ?: return@fn int(0)
            if (args.size < 2) {
                // With no value given, this counts non-nil entries in 1..#t, which differs from
                // counting matches against nil.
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
            one(allIterator(t))
        }
        // foreach(t, f) — calls f with each value of t.
        fn("foreach") { args ->
            val t = args.table(0) ?: return@fn NONE
            val f = args.getOrElse(1) { null }
            val iter = allIterator(t)
            while (true) {
                // The loop ends at the first nil value, so a value of nil stops foreach early
                // rather than being skipped.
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
                // Step from i to i+1: ipairs starts at 0, so the first call reads index 1.
                val i = Fix.toInt(a.num(1)) + 1
                // Uses interp.index rather than rawget, so an __index metamethod can supply
                // values.
                val v = interp.index(t, Fix.fromInt(i))
                if (v == null) {
                    one(null)
                } else {
                    listOf(Fix.fromInt(i), v)
                }
            }
        interp.globals.rawset("inext", inext)

        // pairs(t) → iterate over all entries. A __pairs metamethod takes over; otherwise the
        // key list is snapshotted once and charged per key.
        fn("pairs") { args ->
            val t = args.getOrElse(0) { null }
            if (t == null) return@fn listOf(EMPTY_ITERATOR, null, null)
            if (t !is LuaTable) throw LuaError("bad argument #1 to 'pairs' (table expected, got ${Interpreter.typeName(t)})")

            (t.metatable?.rawget("__pairs"))?.let { h ->
                return@fn interp.call(h, listOf(t)).take(3)
            }

            val keys = t.keys()
            interp.charge(32L * keys.size)
            var i = 0
            // The pairs iterator yields keys[i-1] and its current value from the snapshot, so keys
            // added during iteration are never visited and removed keys still come back with a nil
            // value; the charge was taken once up front for the whole snapshot.
            listOf(NativeFunction("pairs") { NONE.takeIf { i >= keys.size } ?: one(null).also { _ -> i++ }.let { listOf(keys[i - 1], t.rawget(keys[i - 1])) } }, t, null)
        }
        // ipairs(t) → iterate 1..#t (stops at first nil).
        fn("ipairs") { args ->
            listOf(inext, args.getOrElse(0) { null }, Fix.fromInt(0))
        }
        // next(t,k) → next key, value
        fn("next") { args ->
            val t = args.getOrElse(0) { null } as? LuaTable ?: throw LuaError("bad argument #1 to 'next' (table expected)")
            t.next(args.getOrElse(1) { null })?.let { listOf(it, t.rawget(it)) } ?: one(null)
        }
        // select("#", ...) → count; select(n, ...) → varargs from n.
        fn("select") { args ->
            val sel = args.getOrElse(0) { null }
            if (sel == "#") return@fn int(args.size - 1)
            var n = args.int(0)
            // A negative n counts from the end: select(-1, a, b) gives args.size 3, so n becomes 2
            // and yields b.
            if (n < 0) n += args.size
            else if (n == 0) throw LuaError("bad argument #1 to 'select' (index out of range)")
            if (n < 1) throw LuaError("bad argument #1 to 'select' (index out of range)")
            // An n past the last vararg yields nothing instead of failing.
            if (n >= args.size) NONE else args.subList(n, args.size)
        }
        // unpack(t[,i,j]) → t[i]..t[j], at most 8192 values.
        fn("unpack") { args ->
            val t = args.table(0) ?: return@fn NONE
            val i = args.int(1, 1)
            val j = args.int(2, t.length())
            if (j < i) return@fn NONE
            // With i=1 and j=10000, n is capped to 8192, so only t[1]..t[8192] are returned.
            val n = minOf(j - i + 1, 8192)
            interp.charge(32L * n)
            (0 until n).map { t.rawgetInt(i + it) }
        }
        // table.pack(...) → {n=#, 1, 2, ...} (the natives pass varargs as a List).
        fn("pack") { args ->
            interp.charge(32L * args.size)
            LuaTable(args.size).apply {
                args.forEachIndexed { i, v -> rawsetInt(i + 1, v) }
                // Stores the count in n so trailing nils keep the real argument count.
                rawset("n", Fix.fromInt(args.size))
            }.let { one(it) }
        }
        // Metatable + raw-access functions.
        fn("setmetatable") { args ->
            val t = args.getOrElse(0) { null } as? LuaTable ?: throw LuaError("bad argument #1 to 'setmetatable' (table expected)")
            // Anything that is not a table, including nil, clears the metatable.
            val mt = args.getOrElse(1) { null } as? LuaTable
            t.metatable = mt
            one(t)
        }
        fn("getmetatable") { args ->
            val t = args.getOrElse(0) { null } as? LuaTable
            one(t?.metatable)
        }
        fn("rawget") { args -> one((args.getOrElse(0) { null } as? LuaTable)?.rawget(args.getOrElse(1) { null })) }
        fn("rawset") { args ->
            (args.getOrElse(0) { null } as? LuaTable)?.rawset(args.getOrElse(1) { null }, args.getOrElse(2) { null })
            // Returns the first argument even when it is not a table and nothing was set.
            one(args.getOrElse(0) { null })
        }
        fn("rawequal") { args -> one(args.getOrElse(0) { null } == args.getOrElse(1) { null }) }
        fn("rawlen") { args -> int(
            when (val t = args.getOrElse(0) { null }) {
                is LuaTable -> t.length()
                is String -> t.length
                else -> 0
            }
        ) }
    }
}
