package com.bririria.kiko.player

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * A [GameThread] backed by a dedicated single-threaded [ExecutorService]. Uses a 128 MB stack.
 */
fun newGameThread(): GameThread {
    // 128L shl 20 is 134217728 bytes; the daemon flag keeps this thread from holding the JVM open
    // at exit.
    val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(null, runnable, "kiko-game", 128L shl 20).apply { isDaemon = true }
    }
    val executorDispatcher = executor.asCoroutineDispatcher()
    return object : GameThread {
        override val dispatcher: CoroutineDispatcher = executorDispatcher

        override fun close() = executorDispatcher.close()
    }
}

@Volatile
private var lastCollection = 0L

@Volatile
private var shortAfterCollection = false

/**
 * Whether the platform heap is close to exhaustion. Reports true only when at least 90% of the
 * maximum heap is in use and the latest collection run, started at most once every five seconds,
 * left more than 80% of the maximum in use.
 */
fun isMemoryLow(): Boolean {
    val runtime = Runtime.getRuntime()
    // Computed as max / 10 * 9 to stay in Long arithmetic; with a 1000 MB max the threshold is 900
    // MB.
    if (runtime.usedMemory() < runtime.maxMemory() / 10 * 9) return false
    val now = System.nanoTime()
    // nanoTime differences stay correct across wraparound; 5_000_000_000 ns is five seconds, which
    // limits System.gc calls.
    if (now - lastCollection > 5_000_000_000L) {
        lastCollection = now
        System.gc()
        shortAfterCollection = runtime.usedMemory() > runtime.maxMemory() / 10 * 8
    }
    // Between collection runs the last result is reused, so the answer can lag actual usage by up
    // to five seconds.
    return shortAfterCollection
}

private fun Runtime.usedMemory(): Long = totalMemory() - freeMemory()
