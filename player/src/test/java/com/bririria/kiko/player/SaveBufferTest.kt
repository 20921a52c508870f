/*
 * Tests SaveBuffer, which sits between a player's cartdata and a KikoSaveStore, keeping saves in
 * memory and writing them out no more often than its interval. MemoryStore records each map handed
 * to save so tests can count writes and inspect their contents.
 */
package com.bririria.kiko.player

import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** A store in memory that records each write. */
class MemoryStore(initial: Map<String, IntArray>? = null) : KikoSaveStore {
    val writes: MutableList<Map<String, IntArray>> = Collections.synchronizedList(ArrayList())
    private var all = initial

    override suspend fun loadAll(): Map<String, IntArray>? = all

    override suspend fun save(saves: Map<String, IntArray>) {
        writes += saves
        // Merges the written ids over those already held; for a repeated id the new array wins.
        all = (all ?: emptyMap()) + saves
    }
}

class SaveBufferTest {
    @Test
    fun `cartdata goes to the store and comes back to the next player`() = runBlocking {
        val store = MemoryStore()
        val logs = Logs()
        val first = KikoPlayer(source = { cart("cartdata('s') dset(0, dget(0) + 5) function _update() dset(1, dget(1) + 1) log(dget(1)) end") }, saves = store, host = logs, openAudio = { null })
        first.resume()
        eventually { logs.lines.size >= 10 }
        first.pause()
        // Slots are 16.16 fixed point, so after 10 frames slot 1 holds 10 shl 16 = 655360; the
        // last write matching the frame count shows pause flushed the latest value.
        eventually { store.writes.lastOrNull()?.get("s")?.get(1) == logs.lines.size shl 16 }
        // Fewer writes than half the frames shows that saves are coalesced.
        assertTrue(store.writes.size < logs.lines.size / 2, "${store.writes.size} writes for ${logs.lines.size} frames")
        first.close()
        val second = KikoPlayer(source = { cart("cartdata('s') log(dget(0))") }, saves = store, host = logs, openAudio = { null })
        second.resume()
        eventually { logs.lines.size > 10 }
        assertEquals("5", logs.lines.last())
        second.close()
    }

    @Test
    fun `writes close together are coalesced and close flushes`() = runBlocking {
        val store = MemoryStore()
        val buffer = SaveBuffer(store, CoroutineScope(Dispatchers.Default), minInterval = 300.milliseconds)
        buffer.save("a", intArrayOf(1))
        // The first save goes out promptly; the next two arrive within 300 ms and leave together
        // in one later write.
        eventually { store.writes.size == 1 }
        buffer.save("a", intArrayOf(2))
        buffer.save("b", intArrayOf(3))
        delay(100)
        assertEquals(1, store.writes.size, "within the interval")
        eventually { store.writes.size == 2 }
        assertEquals(setOf("a", "b"), store.writes[1].keys)
        buffer.save("a", intArrayOf(4))
        // close writes whatever is still pending and returns a Job to wait on.
        buffer.close().join()
        assertEquals(4, store.writes.last().getValue("a")[0])
    }

    @Test
    fun `at most eight new ids are kept per run`() = runBlocking {
        val buffer = SaveBuffer(MemoryStore(mapOf("old" to intArrayOf(1))))
        buffer.load()
        for (i in 0 until 10) buffer.save("id$i", intArrayOf(i))
        buffer.save("old", intArrayOf(2))
        // Ids id0 to id7 are kept and id8 is dropped, while an id the store already had can still
        // be updated.
        assertEquals(7, buffer.get("id7")!![0])
        assertNull(buffer.get("id8"))
        assertEquals(2, buffer.get("old")!![0])
        buffer.close().join()
    }
}
