package com.bririria.kiko.lua

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine

/** Allocation, in bytes, between two [Interpreter.memoryHook] calls. */
private const val ALLOC_INTERVAL = 1 shl 23 // 8 MB

/**
 * The Lua interpreter: owns the globals table and the [Scheduler] pump, and
 * runs coroutines as fibers on that scheduler.
 */
class Interpreter {
    val globals = LuaTable()
    val scheduler = Scheduler()

    /** Memory read by the peek operators (`@`, `%`, `$`). */
    var memory: LuaMemory? = null

    /** Current call depth; each coroutine keeps its own and restores the caller's on return. */
    var depth = 0

    private var current: LuaCoroutine? = null

    /** When set, the next back-edge throws [LuaAbort]. */
    @Volatile
    var abortRequested = false

    /** Run from [backEdge] every 1024 back-edges; may suspend. */
    var frameHook: (suspend () -> Unit)? = null

    /**
     * Back-edges counted towards the [frameHook] cadence. [charge] sets it to
     * -1 so the back-edge right after a memory pump also runs the frame hook.
     */
    private var backEdges = 0

    /** Called when a script crosses an [ALLOC_INTERVAL] block of allocation. */
    var memoryHook: (() -> Unit)? = null

    /** Bytes charged since the last [memoryHook] call. */
    private var allocated = 0L

    /**
     * The back-edge hook: throws [LuaAbort] when abort was requested and runs
     * the [frameHook] every 1024 back-edges.
     */
    suspend fun backEdge() {
        if (abortRequested) throw LuaAbort()
        if ((++backEdges and 1023) == 0) frameHook?.invoke()
    }

    /**
     * Records [bytes] of new allocation and runs the [memoryHook] once an
     * [ALLOC_INTERVAL] block has been spent since the last call.
     */
    fun charge(bytes: Long) {
        allocated += bytes
        if (allocated >= ALLOC_INTERVAL) {
            allocated = 0
            memoryHook?.invoke()
            // Let the next back-edge run the frame hook as well.
            backEdges = -1
        }
    }

    /** Charges a string: two bytes per character plus a fixed header. */
    fun chargeString(length: Int) = charge(32 + 2L * length)

    fun load(source: String, name: String = "main"): Closure =
        Closure(Parser(source, name).parseChunk(), emptyArray())

    fun register(name: String, body: suspend (List<Any?>) -> List<Any?>) {
        globals.rawset(name, NativeFunction(name, body))
    }

    suspend fun index(obj: Any?, key: Any?, source: Expr? = null): Any? {
        var target = obj
        repeat(100) {
            val t = target
            if (t is LuaTable) {
                t.rawget(key)?.let { return it }
                val h = t.metatable?.rawget("__index") ?: return null
                if (h is LuaFunction) return h.call(this, listOf(t, key)).firstOrNull()
                target = h
            } else if (t is String) {
                // A string indexed by an integral fixed-point key yields its 1-based character.
                if (key is Int && key.and(0xFFFF) == 0) return (key shr 16).let {
                    if (it !in 1..t.length) null else t[it - 1].toString()
                }
                return null
            } else {
                throw LuaError("attempt to index a ${typeName(t)} value${describe(source)}")
            }
        }
        throw LuaError("'__index' chain too long; possible loop")
    }

    suspend fun setIndex(obj: Any?, key: Any?, value: Any?, source: Expr? = null) {
        var target = obj
        repeat(100) {
            val t = target
            if (t !is LuaTable) throw LuaError("attempt to index a ${typeName(t)} value${describe(source)}")
            val mt = t.metatable
            if (mt == null || t.rawget(key) != null) {
                t.rawset(key, value)
                return
            }
            val h = mt.rawget("__newindex")
            if (h == null) {
                t.rawset(key, value)
                return
            }
            if (h is LuaFunction) {
                h.call(this, listOf(t, key, value))
                return
            }
            target = h
        }
        throw LuaError("'__newindex' chain too long; possible loop")
    }

    suspend fun call(fn: Any?, args: List<Any?>, source: Expr? = null, what: String? = null): List<Any?> {
        if (fn is LuaFunction) return fn.call(this, args)
        // __call may itself be a table or another non-function: follow it
        // until a function surfaces, each hop passing the previous callee as
        // the first argument. Capped like __index chains so a self-referential
        // __call cannot spin forever.
        var callee: Any? = fn
        var argv: List<Any?> = args
        var steps = 0
        while (steps++ < 100) {
            val h = (callee as? LuaTable)?.metatable?.rawget("__call") ?: break
            backEdge() // a chain of non-function __call tables must still yield
            argv = ArrayList<Any?>(argv.size + 1).apply {
                add(callee)
                addAll(argv)
            }
            if (h is LuaFunction) return h.call(this, argv)
            callee = h
        }
        if ((callee as? LuaTable)?.metatable?.rawget("__call") != null) {
            throw LuaError("'__call' chain too long; possible loop")
        }
        val name = what?.let { " ($it)" } ?: describe(source)
        throw LuaError("attempt to call a ${typeName(callee)} value$name")
    }

    private fun describe(source: Expr?): String = source?.describe()?.let { " ($it)" } ?: ""

    /** Coerces a number or a numeric string to fixed point; anything else is null. */
    fun toNumber(v: Any?): Int? = when (v) {
        is Int -> v
        is String -> Fix.parse(v.trim())
        else -> null
    }

    /**
     * `for`'s header coercion: a number passes, a string that reads as one is
     * converted, anything else is an error naming the offending part.
     */
    fun forNumber(v: Any?, what: String): Int =
        toNumber(v) ?: throw LuaError("'for' $what value must be a number")

    private fun metamethod(a: Any?, b: Any?, event: String): Any? =
        (a as? LuaTable)?.metatable?.rawget(event) ?: (b as? LuaTable)?.metatable?.rawget(event)

    // ── operators (metamethod fallback when operands aren't directly usable) ──

    suspend fun binary(op: T, x: Any?, y: Any?, a: Expr?, b: Expr?): Any? = when (op) {
        T.EQ -> equals(x, y)
        T.NE -> !equals(x, y)
        T.LT -> lessThan(x, y)
        T.LE -> lessEqual(x, y)
        T.GT -> lessThan(y, x)
        T.GE -> lessEqual(y, x)
        T.CONCAT -> concat(x, y, a, b)
        else -> {
            val nx = toNumber(x)
            val ny = toNumber(y)
            if (nx != null && ny != null) return arith(op, nx, ny)
            val event = ARITH_EVENTS[op] ?: throw LuaError("unsupported operator")
            val h = metamethod(x, y, event)
            if (h != null) return call(h, listOf(x, y)).firstOrNull()
            val (culprit, source) = if (nx == null) x to a else y to b
            throw LuaError("attempt to " + (if (op in BITWISE) "perform bitwise operation on" else "perform arithmetic on") + " a ${typeName(culprit)} value${describe(source)}")
        }
    }

    fun arith(op: T, x: Int, y: Int): Int = when (op) {
        T.PLUS -> x + y
        T.MINUS -> x - y
        T.STAR -> Fix.mul(x, y)
        T.SLASH -> Fix.div(x, y)
        T.PERCENT -> Fix.mod(x, y)
        T.BACKSLASH -> Fix.idiv(x, y)
        T.CARET -> Fix.pow(x, y)
        T.AMP -> x and y
        T.PIPE -> x or y
        T.XOR, T.TILDE -> x xor y
        T.SHL -> Fix.shl(x, y)
        T.SHR -> Fix.shr(x, y)
        T.LSHR -> Fix.lshr(x, y)
        T.ROTL -> Fix.rotl(x, y)
        T.ROTR -> Fix.rotr(x, y)
        else -> throw LuaError("unsupported operator")
    }

    suspend fun unary(op: T, x: Any?, source: Expr?): Any? = when (op) {
        T.PERCENT, T.AT, T.DOLLAR -> { // peek2, peek, peek4
            val addr = Fix.toInt(toNumber(x) ?: 0)
            val mem = memory ?: return 0
            when (op) {
                T.PERCENT -> Fix.fromInt(mem.peek2(addr))
                T.AT -> Fix.fromInt(mem.peek(addr))
                else -> mem.peek4(addr)
            }
        }
        T.HASH -> length(x, source)
        else -> {
            toNumber(x)?.let { return if (op == T.MINUS) -it else it.inv() }
            val h = metamethod(x, null, if (op == T.MINUS) "__unm" else "__bnot")
            if (h != null) return call(h, listOf(x, x)).firstOrNull()
            throw LuaError("attempt to " + (if (op == T.TILDE) "perform bitwise operation on" else "perform arithmetic on") + " a ${typeName(x)} value${describe(source)}")
        }
    }

    suspend fun length(x: Any?, source: Expr?): Any? = when (x) {
        is String -> Fix.fromInt(x.length)
        is LuaTable -> {
            val h = x.metatable?.rawget("__len")
            if (h != null) call(h, listOf(x)).firstOrNull() else Fix.fromInt(x.length())
        }
        else -> throw LuaError("attempt to get length of a ${typeName(x)} value${describe(source)}")
    }

    suspend fun equals(x: Any?, y: Any?): Boolean {
        if (x == y) return true
        if (x is LuaTable && y is LuaTable) {
            val h = metamethod(x, y, "__eq") ?: return false
            return truthy(call(h, listOf(x, y)).firstOrNull())
        }
        return false
    }

    suspend fun lessThan(x: Any?, y: Any?): Boolean {
        if (x is Int && y is Int) return x < y
        if (x is String && y is String) return x < y
        val h = metamethod(x, y, "__lt") ?: throw compareError(x, y)
        return truthy(call(h, listOf(x, y)).firstOrNull())
    }

    suspend fun lessEqual(x: Any?, y: Any?): Boolean {
        if (x is Int && y is Int) return x <= y
        if (x is String && y is String) return x <= y
        metamethod(x, y, "__le")?.let { return truthy(call(it, listOf(x, y)).firstOrNull()) }
        // No __le given, so `x <= y` is just (not y < x).
        val lt = metamethod(x, y, "__lt") ?: throw compareError(x, y)
        return !truthy(call(lt, listOf(y, x)).firstOrNull())
    }

    private fun compareError(x: Any?, y: Any?): LuaError {
        val tx = typeName(x)
        val ty = typeName(y)
        return LuaError(if (tx == ty) "attempt to compare two $tx values" else "attempt to compare $tx with $ty")
    }

    suspend fun concat(x: Any?, y: Any?, a: Expr?, b: Expr?): Any? {
        if (x !is String && x !is Int || (y !is String && y !is Int)) {
            metamethod(x, y, "__concat")?.let { return call(it, listOf(x, y)).firstOrNull() }
            val (culprit, source) = if (x !is String && x !is Int) x to a else y to b
            throw LuaError("attempt to concatenate a ${typeName(culprit)} value${describe(source)}")
        }
        val sx = tostr(x)
        val sy = tostr(y)
        // Strings are capped at 2^21 characters, so an unbounded `..` fails as
        // a script error; the result is then charged as allocation.
        if (sx.length + sy.length.toLong() > 2_097_152) throw LuaError("out of memory")
        chargeString(sx.length + sy.length)
        return sx + sy
    }

    // ── coroutines: resume/yield ──

    /**
     * `coroutine.resume`. Runs the fiber on the [Scheduler]; returns true/false
     * followed by the yielded or returned values.
     */
    suspend fun resume(co: LuaCoroutine, args: List<Any?>): List<Any?> {
        if (co.status == "dead") return listOf(false, "cannot resume dead coroutine")
        if (co.status != "suspended") return listOf(false, "cannot resume non-suspended coroutine")
        val previous = current
        val callerDepth = depth
        previous?.status = "normal"
        co.status = "running"
        current = co
        depth = co.depth

        val result = suspendCoroutine { caller ->
            co.resumer = caller
            if (!co.started) {
                co.started = true
                scheduler.post {
                    val body = suspend { co.fn.call(this, args) }
                    body.startCoroutine(Continuation(EmptyCoroutineContext) { finish(co, it) })
                }
            } else {
                val body = co.body!!
                co.body = null
                scheduler.post { body.resume(args) }
            }
        }

        co.depth = depth // remember where the fiber left off
        depth = callerDepth // and hand the resumer back its own place
        current = previous
        previous?.status = "running"
        return result
    }

    private fun finish(co: LuaCoroutine, result: Result<List<Any?>>) {
        co.status = "dead"
        val resumer = co.resumer!!
        co.resumer = null
        result.fold(
            onSuccess = { vals -> scheduler.post { resumer.resume(listOf(true) + vals) } },
            onFailure = { e ->
                if (e is LuaError) scheduler.post { resumer.resume(listOf(false, e.luaMessage)) }
                else scheduler.post { resumer.resumeWithException(e) } // host fault, not a Lua error
            },
        )
    }

    /**
     * `coroutine.yield`. Suspends the current fiber and hands control back to
     * the resumer, returning the values passed to the *next* resume.
     */
    suspend fun yieldValues(values: List<Any?>): List<Any?> {
        val co = current ?: throw LuaError("attempt to yield from outside a coroutine")
        co.status = "suspended"
        return suspendCoroutine { k ->
            co.body = k
            val resumer = co.resumer!!
            co.resumer = null
            scheduler.post { resumer.resume(listOf(true) + values) }
        }
    }

    companion object {
        private val ARITH_EVENTS = mapOf(
            T.PLUS to "__add", T.MINUS to "__sub", T.STAR to "__mul",
            T.SLASH to "__div", T.PERCENT to "__mod", T.CARET to "__pow",
            T.BACKSLASH to "__idiv", T.AMP to "__band", T.PIPE to "__bor",
            T.XOR to "__bxor", T.TILDE to "__bxor",
            T.SHL to "__shl", T.SHR to "__shr",
            T.LSHR to "__lshr", T.ROTL to "__rotl", T.ROTR to "__rotr",
        )
        private val BITWISE = setOf(T.AMP, T.PIPE, T.XOR, T.TILDE, T.SHL, T.SHR, T.LSHR, T.ROTL, T.ROTR)

        fun truthy(v: Any?): Boolean = v != null && v != false
        fun typeName(v: Any?): String = when (v) {
            null -> "nil"
            is Boolean -> "boolean"
            is Int -> "number"
            is String -> "string"
            is LuaTable -> "table"
            is LuaFunction -> "function"
            is LuaCoroutine -> "thread"
            else -> "userdata"
        }

        fun tostr(v: Any?): String = when (v) {
            null -> "[nil]"
            is Boolean -> if (v) "true" else "false"
            is Int -> Fix.toStr(v)
            is String -> v
            is LuaTable -> "[table]"
            is LuaFunction -> "[function]"
            is LuaCoroutine -> "[thread]"
            else -> v.toString()
        }
    }
}
