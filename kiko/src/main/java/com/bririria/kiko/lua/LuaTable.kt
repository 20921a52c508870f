package com.bririria.kiko.lua

/**
 * Lua table split into an array part holding the live keys `1..n` and a hash
 * part for the rest. Integer keys are Fix values (integer in the high 16 bits);
 * integral keys outside the array range stay in the hash part and move into
 * the array part once the sequence reaches them.
 */
public class LuaTable(arrayCapacity: Int = 0) {
    private var array: Array<Any?> = if (arrayCapacity > 0) arrayOfNulls(arrayCapacity) else EMPTY

    private var arraySize: Int = 0
    private var hash: LinkedHashMap<Any?, Any?>? = null
    public var metatable: LuaTable? = null

    /** pairs() traversal position between calls (`next`). */
    private var walkKeys: Array<Any?>? = null
    /**
     * The table has a single cursor, so interleaved traversals miss the fast path and rebuild the
     * snapshot.
     */
    private var walkAt = 0

    /** Looks up [key]; integral Fix keys in `1..n` read the array part directly. */
    public fun rawget(key: Any?): Any? {
        if (key is Int) {
            // A key whose low 16 bits are zero is integral. For example, 3 shl 16 = 196608 maps to
            // index 3.
            if (key and 0xFFFF == 0) {
                val i = key shr 16
                if (i in 1..arraySize) return array[i - 1]
            }
        } else if (key == null) {
            return null
        }
        return hash?.get(key)
    }

    /**
     * Strings never live in the array part, so only the hash part is consulted.
     */
    public fun rawget(name: String): Any? = hash?.get(name)

    @PublishedApi
    internal fun rawgetInt(i: Int): Any? = if (i in 1..arraySize) array[i - 1] else hash?.get(Fix.fromInt(i))

    public fun rawsetInt(
        i: Int,
        value: Any?,
    ) {
        rawset(Fix.fromInt(i), value)
    }

    public fun rawset(
        key: Any?,
        value: Any?,
    ) {
        if (key == null) throw LuaError("table index is nil")
        if (key is Int && key and 0xFFFF == 0) {
            val i = key shr 16
            if (i in 1..arraySize) {
                array[i - 1] = value
                // Clearing the last element shrinks arraySize past trailing nils, so length()
                // stays at a non-nil border.
                if (value == null && i == arraySize) trimArray()
                return
            }
            if (i == arraySize + 1 && value != null) {
                append(value)
                // Drops any copy of the same key left in the hash part.
                hash?.remove(key)
                // If the array holds 1..2 and the hash holds 4 and 5, setting 3 appends 3, then
                // pulls 4 and 5 in, giving arraySize 5.
                migrateFromHash()
                return
            }
        }
        val h = hash
        if (value == null) {
            h?.remove(key)
        } else if (h == null) {
            hash = LinkedHashMap<Any?, Any?>().also { it[key] = value }
        } else {
            h[key] = value
        }
    }

    private fun append(value: Any?) {
        if (arraySize == array.size) {
            // Capacity doubles with a minimum of 4, so it grows 0, 4, 8, 16.
            array = array.copyOf(maxOf(4, arraySize * 2))
        }
        array[arraySize++] = value
    }

    private fun trimArray() {
        // NIL markers aren't a thing here (null == absent), so the border is
        // the last non-null slot.
        while (arraySize > 0 && array[arraySize - 1] == null) arraySize--
    }

    private fun migrateFromHash() {
        val h = hash ?: return
        while (h.isNotEmpty()) {
            val next = Fix.fromInt(arraySize + 1)
            // Migration stops at the first gap in the sequence.
            val v = h.remove(next) ?: break
            append(v)
        }
    }

    public fun length(): Int = arraySize

    public fun insert(
        index: Int,
        value: Any?,
    ) {
        when {
            index == arraySize + 1 -> rawsetInt(index, value)
            // Positions at or beyond the end, or below 1, are stored without shifting.
            index !in 1..arraySize -> rawsetInt(index, value)
            else -> {
                append(null) // grow by one
                // Elements shift right by one. For example, inserting x at 2 into [a,b,c] gives
                // [a,x,b,c].
                for (j in arraySize - 1 downTo index) array[j] = array[j - 1]
                array[index - 1] = value
                // arraySize grew, so a hash key at n+1 may now continue the sequence.
                migrateFromHash()
            }
        }
    }

    public fun removeAt(index: Int): Any? {
        if (index !in 1..arraySize) return null
        val v = array[index - 1]
        // Elements after index shift left by one, and the vacated last slot is then cleared.
        for (j in index - 1 until arraySize - 1) array[j] = array[j + 1]
        arraySize--
        array[arraySize] = null
        trimArray()
        return v
    }

    public fun keys(): Array<Any?> {
        val h = hash
        val out = arrayOfNulls<Any?>(arraySize + (h?.size ?: 0))
        var n = 0
        // Nil holes in the array part are skipped, so the result is trimmed to its actual count.
        for (i in 0 until arraySize) if (array[i] != null) out[n++] = Fix.fromInt(i + 1)
        h?.keys?.forEach { out[n++] = it }
        return if (n == out.size) out else out.copyOf(n)
    }

    public fun next(key: Any?): Any? {
        // Array index to resume scanning from; keys outside the array part go to the hash part.
        var start = 0
        if (key != null) {
            // Non-integral keys get index 0, which sends them to the hash part.
            val index = if (key is Int && key and 0xFFFF == 0) key shr 16 else 0
            if (index !in 1..arraySize) {
                if (index <= arraySize) return nextHashKey(key)
                // A hash key removed during the traversal is still the walk's current key.
                if (hash?.containsKey(key) == true || walkKeys?.getOrNull(walkAt) == key) return nextHashKey(key)
                start = arraySize
            } else {
                // The key at array slot index-1 was returned last, so the scan resumes at slot
                // index, which is key index+1.
                start = index
            }
        }
        for (i in start until arraySize) if (array[i] != null) return Fix.fromInt(i + 1)
        return nextHashKey(null)
    }

    /** Returns the hash-part key after [after] (the first one when null), walking a cached snapshot of the keys. */
    private fun nextHashKey(after: Any?): Any? {
        val h = hash ?: return null
        val keys: Array<Any?>
        val start: Int
        if (after == null) {
            keys = h.keys.toTypedArray()
            walkKeys = keys
            start = 0
        } else {
            val cached = walkKeys
            // When after is the key returned last, stepping costs O(1). Otherwise indexOf rescans
            // linearly.
            if (cached != null && walkAt < cached.size && cached[walkAt] == after) {
                keys = cached
                start = walkAt + 1
            } else {
                // Snapshot missing or stale: rebuild it and locate `after` again.
                keys = h.keys.toTypedArray()
                walkKeys = keys
                val idx = keys.indexOf(after)
                // An unknown key ends the traversal.
                if (idx < 0) return null
                walkAt = idx
                start = idx + 1
            }
        }
        // Skip nil values (deleted between calls).
        var i = start
        while (i < keys.size) {
            val k = keys[i]
            if (h[k] != null) break
            i++
        }
        if (i >= keys.size) {
            // Keys added after the snapshot was taken are not visited unless the snapshot is
            // rebuilt.
            walkKeys = null
            return null
        }
        walkAt = i
        return keys[i]
    }

    override fun toString(): String = "table"

    public companion object {
        private val EMPTY = arrayOfNulls<Any?>(0)
    }
}
