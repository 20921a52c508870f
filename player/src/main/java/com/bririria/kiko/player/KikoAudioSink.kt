package com.bririria.kiko.player

/**
 * Plays mixed mono float samples from the runtime.
 */
interface KikoAudioSink {
    /** Writes up to [count] mono samples from [samples]. */
    fun write(samples: FloatArray, count: Int)

    /** Stops playback and releases the device. */
    fun close()
}
