package com.bririria.kiko.player

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Allows in-memory saving and loading of cartridge state, with automatic persistence via a
 * [KikoSaveStore]. The minimum interval between platform writes determines the frequency of backing
 * store writes, as successive writes in close succession will be coalesced together into a single
 * platform write.
 */
class SaveBuffer(
    private val store: KikoSaveStore?,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val minInterval: Duration = 1.toDuration(DurationUnit.SECONDS),
) {
    /**
     * Holds every known value, including ones not yet persisted; get reads only from here.
     */
    private var saved: Map<String, IntArray> = emptyMap()
    private val unsaved = MutableStateFlow<Map<String, IntArray>>(emptyMap())
    private val writing = Mutex()

    // Counts ids not yet present in memory; saves to new ids past the limit are dropped.
    private var newIds = 0

    // Conflated: guarantees a wake if at least one signal is sent after a write, but not one per
    // save.
    private val wake = Channel<Unit>(Channel.CONFLATED)

    private val writer: Job by lazy {
        scope.launch {
            // Null until the first write, so the first wake writes immediately.
            var mark: TimeSource.Monotonic.ValueTimeMark? = null
            var wait = Duration.ZERO
            // Exits once close() closes the channel, so no further delayed writes run.
            while (wake.receiveCatching().isSuccess) {
                // Waits only the rest of minInterval since the last write; with a 1 s interval and
                // 300 ms elapsed, it delays 700 ms.
                wait = if (mark == null) Duration.ZERO else minInterval - mark.elapsedNow()
                if (wait.isPositive()) delay(wait)

                // The mark is taken before the write, so the interval counts from write start.
                mark = TimeSource.Monotonic.markNow()
                write()
            }
        }
    }

    /**
     * Loads from platform storage. Should be called once during app load, as [load] may be expensive.
     */
    suspend fun load() {
        saved = store?.loadAll() ?: emptyMap()
    }

    /**
     * Retrieves a save from memory.
     */
    fun get(id: String): IntArray? = saved[id]

    /**
     * Stores to memory and, when a store is present, to a thread-safe buffer which is eventually
     * flushed to the platform save mechanism. Silently discards new keys past the limit of keys that
     * can be added.
     */
    fun save(id: String, values: IntArray) {
        // Overwriting an existing id never counts against the limit; only ids new to memory do.
        if (id !in saved) {
            if (newIds >= MAX_NEW_IDS) return
            newIds++
        }
        saved = saved + (id to values)

        if (store != null) {
            unsaved.update { it + (id to values) }

            // Touching the lazy property starts the writer on first use.
            writer
            // A failed send on a full conflated channel is fine, since a wake is already pending.
            wake.trySend(Unit)
        }
    }

    /** Forces a write, without delaying as requested by [minInterval]. */
    fun flush(): Job = scope.launch { write() }

    /** Flushes saves and closes the save writer job. */
    fun close(): Job {
        // Closing first stops the writer loop, and the final flush still writes any pending
        // values.
        wake.close()
        return flush()
    }

    private suspend fun write() {
        writing.withLock {
            // Taking and clearing atomically means saves arriving during store.save go into the
            // next batch rather than being lost.
            val values = unsaved.getAndUpdate { emptyMap() }
            if (values.isNotEmpty()) {
                store?.save(values)
            }
        }
    }

    private companion object {
        private const val MAX_NEW_IDS = 8
    }
}
