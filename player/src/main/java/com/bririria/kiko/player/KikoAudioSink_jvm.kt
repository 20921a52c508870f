package com.bririria.kiko.player

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem

/**
 * A [KikoAudioSink] for JVM hosts, playing through javax.sound.sampled. Samples that don't fit in
 * the line's free buffer space are dropped.
 * Returns null if the current environment cannot open an audio line.
 */
fun openPlatformAudioSink(sampleRate: Int): KikoAudioSink? = try {
    // Signed 16-bit little-endian mono PCM, so each sample takes two bytes and a sample index maps
    // to byte index i * 2.
    val format = AudioFormat(sampleRate.toFloat(), 16, 1, true, false)
    val line = AudioSystem.getSourceDataLine(format)
    // Buffer of a tenth of a second: at 44100 Hz that is 4410 samples, or 8820 bytes.
    line.open(format, sampleRate / 10 * 2)
    line.start()
    var bytes = ByteArray(0)
    object : KikoAudioSink {
        override fun write(samples: FloatArray, count: Int) {
            // Writing only what fits keeps line.write from blocking the caller; the rest of the
            // samples are dropped.
            val fits = minOf(count, line.available() / 2)
            if (bytes.size < fits * 2) bytes = ByteArray(fits * 2)
            for (i in 0 until fits) {
                // Samples outside -1..1 are clamped to the 16-bit range instead of wrapping.
                val v = (samples[i] * Short.MAX_VALUE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                bytes[i * 2] = v.toByte()
                bytes[i * 2 + 1] = (v ushr 8).toByte()
            }
            if (fits > 0) line.write(bytes, 0, fits * 2)
        }

        override fun close() {
            line.stop()
            line.close()
        }
    }
} catch (e: Exception) {
    null
}
