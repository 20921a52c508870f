package com.bririria.kiko.player

import kotlinx.coroutines.CoroutineDispatcher

/**
 * A thread for running the game on, separate from the calling thread.
 */
interface GameThread {
    /**
     * The [CoroutineDispatcher] for this thread.
     */
    val dispatcher: CoroutineDispatcher

    /**
     * Closes the thread and its associated dispatcher, preventing it from being used in the future.
     */
    fun close()
}
