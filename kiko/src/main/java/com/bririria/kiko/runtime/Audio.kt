package com.bririria.kiko.runtime

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * PICO-8 audio: four channels each playing a 32-note SFX, plus a music sequencer that starts a
 * pattern's channels as SFX and moves to the next pattern once the pattern's length has played.
 * Output is mixed here at 22050 Hz.
 */
class Audio(private val ram: Ram) {

    private class Voice {
        var sfx = -1
        var note = 0
        var endNote = 32
        var sampleInNote = 0
        // Samples played so far; drives vibrato and arpeggio timing.
        var elapsed = 0L
        var phase = 0.0
        var phase2 = 0.0
        var prevPitch = -1.0
        var noise = 0.0
        var noiseTarget = 0.0
        // Set by stopsfx(-2): play out once, then stop rather than loop.
        var released = false
    }

    private class Channel {
        val voice = Voice()
        val instrument = Voice()
        var instrumentNote = -1
        // Whether the channel is currently driven by the music sequencer (vs an
        // SFX call). Matters for stopsfx(-1): it silences sound effects but
        // leaves a playing pattern alone.
        var fromMusic = false
    }

    private class Note(var pitch: Double, var wave: Int, var volume: Double, var effect: Int, var custom: Boolean)

    private val channels = Array(4) { Channel() }
    private val random = Random(0x5EED)

    private var pattern = -1
    private var patternSamplesLeft = 0
    private var patternSamplesPlayed = 0
    private var patternsPlayed = 0
    private var musicMask = 0xF
    private var musicVolume = 1.0
    private var musicFadeStep = 0.0   // per-sample volume delta while music fades

    private val note = Note(0.0, 0, 0.0, 0, false)
    private val instNote = Note(0.0, 0, 0.0, 0, false)

    fun sfx(n: Int, channel: Int, offset: Int, length: Int) {
        if (n < 0) {
            // Silence: -2 releases the looping channel (plays out), -1 stops it.
            // With a specific channel it targets that one; otherwise all four.
            val targets = if (channel in 0..3) listOf(channels[channel]) else channels.toList()
            when (n) {
                -2 -> { for (c in targets) c.voice.released = true }
                // With no channel: silence SFX only, leaving music alone. An
                // explicit channel stops whatever it is playing.
                -1 -> for (c in targets) {
                    // Music channels are skipped only when no channel was given.
                    if (channel !in 0..3 && c.fromMusic) continue
                    stop(c)
                }
            }
            return
        }
        if (n > 63) return
        // -2 addresses the channel the sfx is currently playing on.
        if (channel == -2) {
            // Every channel playing sfx n is stopped, including pattern voices.
            for (c in channels) if (c.voice.sfx == n) stop(c)
            return
        }
        val ch = when {
            channel in 0..3 -> channel
            // Same sfx already playing → reuse its channel, so the new call
            // restarts it in place and later stopsfx finds it.
            else -> channels.indexOfFirst { it.voice.sfx == n && !it.fromMusic }.takeIf { it >= 0 }
                // A channel not playing anything.
                ?: channels.indexOfFirst { it.voice.sfx < 0 }.takeIf { it >= 0 }
                // A channel not claimed by an audible music voice; a masked-off
                // music voice is not audible, so its channel is fair game.
                ?: (0..3).firstOrNull { !(pattern >= 0 && (musicMask shr it) and 1 != 0) }
                // Otherwise leave a pattern's channel alone and take a free one.
                ?: (0..3).firstOrNull { !channels[it].fromMusic }
                ?: 0
        }
        // Offset is clamped into 0..31, but endNote may go past 32; start() caps it at 32.
        val startNote = offset.coerceIn(0, 31)
        val endNote = if (length > 0) startNote + length else 32
        start(channels[ch], n, startNote, endNote, fromMusic = false)
    }

    fun music(n: Int, fadeMs: Int, mask: Int) {
        if (n !in 0..63) {
            if (fadeMs > 0 && pattern >= 0) {
                // Fade the playing pattern out and stop it.
                musicFadeStep = -1.0 / (fadeMs * SAMPLE_RATE / 1000.0)
            } else {
                stopMusic()
            }
            return
        }
        // Starting a pattern frees every music channel so it cannot fight the
        // pattern's own voices, then begins it on the masked channels.
        for (c in channels) if (c.fromMusic) stop(c)
        // A mask of 0 means all four channels; higher bits are dropped.
        musicMask = if (mask == 0) 0xF else mask and 0xF
        patternsPlayed = 0
        if (fadeMs > 0) {
            musicVolume = 0.0
            // Fade in starts silent and climbs by the same per-sample step until render clamps it
            // at 1.0.
            musicFadeStep = 1.0 / (fadeMs * SAMPLE_RATE / 1000.0)
        } else {
            musicVolume = 1.0
            musicFadeStep = 0.0
        }
        startPattern(n)
    }

    private fun stopMusic() {
        for (c in channels) if (c.fromMusic) stop(c)
        pattern = -1
        musicFadeStep = 0.0
        musicVolume = 1.0
    }

    /**
     * Play a `sfx("…")` string through a free slot in the music area
     * (sfx 60..63). A pure number instead just plays that sfx.
     */
    fun playInline(spec: String) {
        if (spec.isNotEmpty() && spec.all { c -> c in '0'..'9' }) {
            sfx(spec.toInt(), -1, 0, 0)
            return
        }
        // A slot in 60..63 that no channel is playing is preferred; when all four are busy, 63 is
        // overwritten while it may still be sounding.
        val slot = (60..63).firstOrNull { n -> channels.none { it.voice.sfx == n } } ?: 63
        // Each sfx takes 68 bytes from 0x3200: 32 two-byte note words (bytes 0..63), then speed at
        // +65 and loop start/end at +66/+67. Slot 61 starts at 0x3200 + 61*68 = 0x3304.
        val base = 0x3200 + slot * 68
        ram.fill(base, 0, 68)
        var speed = 16
        var loopStart = 0
        var loopEnd = 0
        var instrument = 5
        var volume = 5
        var effect = 0
        var octave = 2
        var notes = 0
        var pos = 0

        // Reads one parameter character; a missing one at the end of the string counts as 0.
        fun param(): Int = if (pos < spec.length) Printer.paramDigit(spec[pos++]) else 0

        fun write(pitch: Int, vol: Int) {
            // Note word layout: pitch in bits 0-5, instrument in 6-8, volume in 9-11, effect in
            // 12-14, and bit 15 marks a custom instrument (instrument 8 or more here).
            val word = pitch.coerceIn(0, 63) or
                ((instrument and 7) shl 6) or
                ((vol and 7) shl 9) or
                ((effect and 7) shl 12) or
                if (instrument >= 8) 0x8000 else 0
            ram.poke2(base + notes * 2, word)
            notes++
        }

        while (pos < spec.length && notes < 32) {
            val c = spec[pos++]
            when (c) {
                's' -> speed = param().coerceAtLeast(1)
                'l' -> { loopStart = param(); loopEnd = param() }
                'i' -> instrument = param() and 0xF
                'v' -> volume = param() and 7
                'x' -> effect = param() and 7
                '<' -> volume = (volume - 1).coerceAtLeast(0)
                '>' -> volume = (volume + 1).coerceAtMost(7)
                '.' -> write(0, 0)
                else -> if (c in 'a'..'g' || c in 'A'..'G') {
                    var semitone = SEMITONES[c.lowercaseChar() - 'a']
                    if (pos < spec.length && spec[pos] == '#') { semitone++; pos++ }
                    else if (pos < spec.length && spec[pos] == '-') { semitone--; pos++ }
                    if (pos < spec.length && spec[pos] in '0'..'9') {
                        // A digit after a note changes the octave for this note and every later
                        // note that has no digit of its own.
                        octave = spec[pos] - '0'; pos++
                    }
                    // Octave 2 with 'a' gives 2*12 + 9 = 33, which pitchToFreq maps to exactly 440
                    // Hz; a flat on 'c' at octave 0 gives -1 and is clamped to 0 by write.
                    write(octave * 12 + semitone, volume)
                }
            }
        }
        // An empty or note-free string still yields one audible note at pitch 33.
        if (notes == 0) write(33, volume)   // no notes = one A2 note
        ram.set(base + 65, speed)
        ram.set(base + 66, loopStart)
        ram.set(base + 67, loopEnd)
        // Only the written notes are played: length = notes keeps the zeroed remainder of the slot
        // from sounding.
        sfx(slot, -1, 0, notes)
    }

    private fun start(c: Channel, n: Int, offset: Int, end: Int, fromMusic: Boolean) {
        c.voice.sfx = n
        c.voice.note = offset
        c.voice.endNote = end.coerceAtMost(32)
        c.voice.sampleInNote = 0
        c.voice.prevPitch = -1.0
        c.voice.released = false
        c.instrumentNote = -1
        c.fromMusic = fromMusic
    }

    private fun stop(c: Channel) {
        c.voice.sfx = -1
        c.fromMusic = false
    }

    private fun startPattern(n: Int) {
        val base = 0x3100 + n * 4
        var anyEnabled = false
        var lengthNotes = -1
        var lengthSpeed = 1
        var fallbackSpeed = -1
        for (i in 0 until 4) {
            val b = ram.get(base + i)
            if (b and 0x40 != 0) continue // channel not used by this pattern
            if ((musicMask shr i) and 1 == 0) continue // muted
            val sfx = b and 0x3F
            anyEnabled = true
            val sfxBase = 0x3200 + sfx * 68
            val speed = ram.get(sfxBase + 65).coerceAtLeast(1)
            val loopStart = ram.get(sfxBase + 66)
            val loopEnd = ram.get(sfxBase + 67)
            // Used only when every enabled channel loops; then the pattern runs 32 notes at the
            // first channel's speed.
            if (fallbackSpeed < 0) fallbackSpeed = speed
            if (lengthNotes < 0 && loopEnd <= loopStart) {
                // The first non-looping channel sets the pattern length: up to
                // its loop start when only that is set, otherwise all 32 notes.
                lengthNotes = if (loopEnd == 0 && loopStart > 0) loopStart else 32
                lengthSpeed = speed
            }
            val c = channels[i]
            // A channel already playing a non-music sfx keeps it, so that channel's part of the
            // pattern is skipped, not layered on top of it.
            if (c.voice.sfx < 0 || c.fromMusic) start(c, sfx, 0, 32, fromMusic = true)
        }
        if (!anyEnabled) {
            // No enabled channel: the music stops here.
            pattern = -1
            return
        }
        if (lengthNotes < 0) {
            lengthNotes = 32
            lengthSpeed = fallbackSpeed
        }
        pattern = n
        patternsPlayed++
        patternSamplesLeft = lengthNotes * lengthSpeed * SAMPLES_PER_TICK
        patternSamplesPlayed = 0
    }

    private fun nextPattern() {
        // Bit 7 of the first three pattern bytes hold loop start (1), loop back (2) and stop (4);
        // stop takes priority over loop back.
        val flags = (ram.get(0x3100 + pattern * 4) shr 7) or
            ((ram.get(0x3100 + pattern * 4 + 1) shr 7) shl 1) or
            ((ram.get(0x3100 + pattern * 4 + 2) shr 7) shl 2)
        for (c in channels) if (c.fromMusic) stop(c)
        when {
            flags and 4 != 0 -> pattern = -1
            flags and 2 != 0 -> {
                // Back to the nearest pattern at or before this one that has
                // the loop-start flag (or pattern 0).
                var back = pattern
                // Walks back until a pattern byte with bit 7 set, stopping at pattern 0 even when
                // pattern 0 has no flag.
                while (back > 0 && (ram.get(0x3100 + back * 4) shr 7) == 0) back--
                startPattern(back)
            }
            pattern + 1 > 63 -> pattern = -1
            else -> startPattern(pattern + 1)
        }
    }

    fun channelSfx(ch: Int): Int = channels.getOrNull(ch)?.voice?.sfx ?: -1

    fun channelNote(ch: Int): Int {
        val voice = channels.getOrNull(ch)?.voice ?: return -1
        return if (voice.sfx < 0) -1 else voice.note
    }

    fun currentPattern(): Int = pattern

    /**
     * How many patterns have started since the last `music()` call. Unlike
     * the pattern index, it tells apart two loops of the same one-pattern song.
     */
    fun patternsPlayed(): Int = patternsPlayed

    /** Ticks (183 samples each) played into the current pattern. */
    fun patternTicks(): Int = patternSamplesPlayed / SAMPLES_PER_TICK

    fun musicPlaying(): Boolean = pattern >= 0

    /** Mix [count] samples (22050 Hz) into [out]. */
    fun render(out: FloatArray, offset: Int, count: Int) {
        for (s in 0 until count) {
            var mix = 0.0
            for (c in channels) {
                if (c.voice.sfx < 0) continue
                val sample = channelSample(c)
                // Pattern voices fade with the music; SFX voices do not.
                mix += if (c.fromMusic) sample * musicVolume else sample
            }
            if (musicFadeStep != 0.0) {
                musicVolume += musicFadeStep
                when {
                    musicVolume >= 1.0 -> { musicVolume = 1.0; musicFadeStep = 0.0 }
                    // stopMusic both stops pattern voices and resets volume to 1.0, so the next
                    // music() starts audible.
                    musicVolume <= 0.0 -> { stopMusic() }
                }
            }
            if (pattern >= 0) {
                patternSamplesPlayed++
                patternSamplesLeft--
                if (patternSamplesLeft <= 0) nextPattern()
            }
            // Four full-scale voices sum to at most 4 * 0.35 = 1.4, so clipping at ±1 can occur
            // with loud chords.
            out[offset + s] = (mix * MIX_LEVEL).coerceIn(-1.0, 1.0).toFloat()
        }
    }

    private fun readNote(v: Voice, into: Note) {
        val base = 0x3200 + v.sfx * 68
        val speed = ram.get(base + 65).coerceAtLeast(1)
        val word = ram.get(base + v.note * 2) or (ram.get(base + v.note * 2 + 1) shl 8)
        into.pitch = (word and 0x3F).toDouble()
        into.wave = (word shr 6) and 7
        into.volume = ((word shr 9) and 7) / 7.0
        into.effect = (word shr 12) and 7
        into.custom = word and 0x8000 != 0

        // Progress runs 0 to just under 1 over the note; slide, fades, and drop all use this same
        // fraction.
        val progress = v.sampleInNote.toDouble() / (speed * SAMPLES_PER_TICK)
        when (into.effect) {
            // Slide needs a previous note; the first note of a sound, where prevPitch is -1, plays
            // at its own pitch.
            1 -> if (v.prevPitch >= 0) into.pitch = v.prevPitch + (into.pitch - v.prevPitch) * progress // slide
            2 -> into.pitch += 0.25 * sin(2 * PI * 7.5 * v.elapsed / SAMPLE_RATE) // vibrato
            // 3 (drop) is applied to the frequency in channelSample.
            4 -> into.volume *= progress // fade in
            5 -> into.volume *= (1.0 - progress) // fade out
            6, 7 -> { // arpeggio over a group of four aligned notes
                val window = if (into.effect == 6) {
                    if (speed <= 8) 2 else 4
                } else {
                    if (speed <= 8) 4 else 8
                }
                // Arpeggio cycles through the four notes of the aligned group: note 6 uses notes
                // 4..7, each held for window ticks.
                val group = v.note and 3.inv()
                // Timing uses elapsed rather than sampleInNote, so the arpeggio continues without
                // restarting at each note boundary.
                val index = ((v.elapsed / (window * SAMPLES_PER_TICK)) % 4).toInt()
                val w = ram.get(base + (group + index) * 2) or (ram.get(base + (group + index) * 2 + 1) shl 8)
                into.pitch = (w and 0x3F).toDouble()
            }
        }
    }

    /**
     * Multiplier for the frequency of note [v] under the drop effect (x = 3):
     * 1 for any other effect, falling linearly from 1 to 0 across the note.
     */
    private fun dropFactor(v: Voice, effect: Int): Double {
        if (effect != 3) return 1.0
        val base = 0x3200 + v.sfx * 68
        val speed = ram.get(base + 65).coerceAtLeast(1)
        return 1.0 - v.sampleInNote.toDouble() / (speed * SAMPLES_PER_TICK)
    }

    private fun channelSample(c: Channel): Double {
        val v = c.voice
        readNote(v, note)
        val freq: Double
        val amp: Double
        val wave: Int
        // The voice that owns the oscillator state: the channel itself for a
        // built-in waveform, or its instrument for a custom sound.
        val oscillator: Voice
        if (note.custom) {
            val inst = c.instrument
            // The instrument restarts only when the melody moves to a new note or changes
            // instrument; otherwise it continues across samples, and once ended stays ended.
            if (c.instrumentNote != v.note || (inst.sfx >= 0 && inst.sfx != note.wave)) {
                c.instrumentNote = v.note
                inst.sfx = note.wave
                inst.note = 0
                inst.endNote = 32
                inst.sampleInNote = 0
                inst.prevPitch = -1.0
                inst.released = false
            }
            // A finished instrument falls silent while the melody still advances, so timing is
            // kept.
            if (inst.sfx < 0) {
                advance(v, c)
                return 0.0
            }
            readNote(inst, instNote)
            // The melody's pitch transposes the instrument around pitch 24.
            // Drop is per voice: the instrument and the melody each drop
            // only under their own effect.
            freq = pitchToFreq(instNote.pitch + (note.pitch - 24.0)) *
                dropFactor(inst, instNote.effect) * dropFactor(v, note.effect)
            amp = note.volume * instNote.volume
            wave = instNote.wave
            oscillator = inst
            advanceInstrument(inst)
        } else {
            freq = pitchToFreq(note.pitch) * dropFactor(v, note.effect)
            amp = note.volume
            wave = note.wave
            oscillator = v
        }
        val value = if (amp <= 0.0) 0.0 else waveform(oscillator, wave, freq) * amp
        // Phase is kept in [0,1); both oscillators advance even when amp is 0 so the waveform
        // stays continuous.
        oscillator.phase = (oscillator.phase + freq / SAMPLE_RATE) % 1.0
        oscillator.phase2 = (oscillator.phase2 + freq * DETUNE / SAMPLE_RATE) % 1.0
        // Advancing may stop the channel; the already computed value is still returned for this
        // sample.
        advance(v, c)
        return value
    }

    private fun pitchToFreq(pitch: Double): Double = 440.0 * 2.0.pow((pitch - 33) / 12.0)

    private fun advance(v: Voice, c: Channel) {
        v.elapsed++
        val base = 0x3200 + v.sfx * 68
        val speed = ram.get(base + 65).coerceAtLeast(1)
        v.sampleInNote++
        if (v.sampleInNote < speed * SAMPLES_PER_TICK) return
        // Stopping the channel also clears fromMusic, so a finished pattern voice frees the
        // channel for sfx().
        if (!nextNote(v, base)) stop(c)
    }

    private fun advanceInstrument(v: Voice) {
        v.elapsed++
        val base = 0x3200 + v.sfx * 68
        val speed = ram.get(base + 65).coerceAtLeast(1)
        v.sampleInNote++
        if (v.sampleInNote < speed * SAMPLES_PER_TICK) return
        // Only the instrument voice ends; the channel and its melody keep playing.
        if (!nextNote(v, base)) v.sfx = -1
    }

    /** Move to the next note; returns false when the sound is over. */
    private fun nextNote(v: Voice, base: Int): Boolean {
        val word = ram.get(base + v.note * 2)
        v.sampleInNote = 0
        // The note just finished becomes the slide origin for the next note.
        v.prevPitch = (word and 0x3F).toDouble()
        v.note++
        val loopStart = ram.get(base + 66)
        val loopEnd = ram.get(base + 67)
        return when {
            // Loop back at the loop end unless the voice was released.
            loopEnd > loopStart && !v.released && v.note >= loopEnd -> {
                v.note = loopStart
                true
            }
            // Loop start set alone (loop end 0) marks where the sound ends.
            loopEnd == 0 && loopStart > 0 && v.note >= loopStart -> false
            else -> v.note < v.endNote
        }
    }

    // --- Waveforms, generated per sample. ---

    private fun tri(t: Double): Double = abs(4 * t - 2) - 1

    private fun waveform(v: Voice, wave: Int, freq: Double): Double {
        val t = v.phase
        return when (wave) {
            0 -> tri(t)                                          // triangle
            1 -> if (t < 0.875) (t / 0.875) * 2 - 1              // tilted saw
            else 1 - ((t - 0.875) / 0.125) * 2
            2 -> (2 * t - 1) * 0.7                               // saw
            3 -> if (t < 0.5) 0.5 else -0.5                      // square
            4 -> if (t < 0.3125) 0.5 else -0.5                   // pulse
            // Organ: a tall peak in the first half of the cycle and a
            // smaller one in the second.
            5 -> (if (t < 0.5) 3 - abs(24 * t - 6) else 1 - abs(16 * t - 12)) / 3
            6 -> { // noise gliding between random values
                // A new target is picked once per cycle wrap, and also at random about one sample
                // in eight.
                if (t + freq / SAMPLE_RATE >= 1.0 || random.nextInt(8) == 0) {
                    v.noiseTarget = random.nextDouble() * 2 - 1
                }
                // Glide rate rises with pitch: at 440 Hz the noise moves 440*16/22050 ≈ 32% of the
                // way to its target each sample.
                v.noise += (v.noiseTarget - v.noise) * min(1.0, freq * 16 / SAMPLE_RATE)
                v.noise
            }
            else -> (tri(t) + tri(v.phase2)) * 0.5               // 7: detuned triangle
        }
    }

    companion object {
        private const val SAMPLE_RATE = 22_050
        private const val SAMPLES_PER_TICK = 183
        private const val MIX_LEVEL = 0.35
        private const val DETUNE = 127.0 / 128.0     // the second oscillator plays 127/128 as fast
        private val SEMITONES = intArrayOf(9, 11, 0, 2, 4, 5, 7) // a b c d e f g
    }
}
