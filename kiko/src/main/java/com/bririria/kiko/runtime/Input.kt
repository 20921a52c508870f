package com.bririria.kiko.runtime

import kotlin.collections.ArrayDeque

/**
 * Per-frame input state: buttons for up to 8 players, the pointer, the scroll wheel and
 * typed text. Pending changes are latched into the frame snapshot by [beginFrame].
 */
class Input(
    private val ram: Ram,
) {
    // Per-player button state: held mask, presses since the last frame, the resolved byte for
    // the current frame, and the consecutive-hold frame count per button.
    private val held = IntArray(8)
    /**
     * Kept separate from held so a press and release between two frames still shows for one frame.
     */
    private val pressedSinceFrame = IntArray(8)
    private val current = IntArray(8)
    /**
     * Indexed [player][button]; 1 means the press frame, 0 means not held.
     */
    private val framesHeld = Array(8) { IntArray(8) }

    // Pointer as last pushed; latched per frame in [beginFrame].
    private var pointerX = 0
    private var pointerY = 0
    private var pointerButtons = 0
    /**
     * Makes a click released before the next frame still appear in mouseButtons for that frame.
     */
    private var pointerPressedSinceFrame = 0 // ORed in until the next latch, mirroring the keys
    private var wheelPending = 0

    // The pointer and scroll delta as latched in [beginFrame].
    var mouseX = 0
        private set
    var mouseY = 0
        private set
    var mouseButtons = 0
        private set
    var wheel = 0
        private set

    // One shared queue of typed characters; `nextKey()` pops one char, `hasKey()` peeks.
    private val typed = ArrayDeque<Char>()

    fun setButtons(
        player: Int,
        mask: Int,
    ) {
        // Players outside 0..7 are ignored rather than indexing past the arrays.
        if (player !in 0..7) return
        held[player] = mask
        pressedSinceFrame[player] = pressedSinceFrame[player] or mask // accumulate a quick tap
    }

    /** Sets the pointer position and buttons; pressed buttons survive until the next [beginFrame] latch. */
    fun setPointer(
        x: Int,
        y: Int,
        buttons: Int,
    ) {
        pointerX = x
        pointerY = y
        pointerButtons = buttons
        pointerPressedSinceFrame = pointerPressedSinceFrame or buttons
    }

    /** Accumulates scroll steps until the next frame. */
    fun scroll(steps: Int) {
        wheelPending += steps
    }

    /** Queues typed characters (up to 64), gated by bit 0 of 0x5f2d — dropped otherwise. */
    fun type(text: String) {
        // Text typed while bit 0 is clear is lost, not deferred until the bit is set.
        if (ram.get(0x5f2d) and 0x01 == 0) return
        // Characters past the 64-entry cap are dropped one by one, so a long paste keeps only its
        // start.
        for (ch in text) if (typed.size < 64) typed.addLast(ch)
    }

    /** Called once per frame to latch the pending transitions into the frame snapshot. */
    fun beginFrame() {
        mouseX = pointerX
        mouseY = pointerY
        // Held buttons plus any pressed since the last latch, so a quick click counts for this
        // frame.
        mouseButtons = pointerButtons or pointerPressedSinceFrame
        pointerPressedSinceFrame = 0
        // Consume the scroll accumulated since the last frame.
        wheel = wheelPending
        wheelPending = 0
        // With bits 0 and 1 of 0x5f2d both set, pointer buttons also drive player 0's buttons 4..6.
        val devkit = ram.get(0x5f2d)
        // Pointer buttons 0..2 land in bits 4..6; for example buttons 0b101 become 0x50.
        val mouseAsButtons = if (devkit and 0x01 != 0 && devkit and 0x02 != 0) (mouseButtons and 0x07) shl 4 else 0
        for (player in 0..7) {
            // Pointer-driven bits count as holds, so they also feed framesHeld and btnp repeats
            // for player 0.
            current[player] = held[player] or pressedSinceFrame[player] or (if (player == 0) mouseAsButtons else 0)
            pressedSinceFrame[player] = 0
            // Count consecutive frames each button has been held; reset on release.
            for (b in 0..7) {
                // A button held across frames keeps counting; any frame without its bit resets the
                // count to 0.
                framesHeld[player][b] = if ((current[player] shr b) and 1 != 0) framesHeld[player][b] + 1 else 0
            }
        }
    }

    fun hasKey(): Boolean = typed.isNotEmpty()

    /** Next queued character, or "" when empty — drains one char per call. */
    fun nextKey(): String = if (typed.isEmpty()) "" else typed.removeFirst().toString()

    /** btn(b, p) — button held this frame. */
    fun btn(b: Int, p: Int): Boolean = b in 0..7 && p in 0..7 && (current[p] shr b) and 1 != 0

    /** Both players' buttons as the `btn()` bitfield (p1 in bits 8-15). */
    fun bits(): Int = (current[0] and 0xFF) or ((current[1] and 0xFF) shl 8)

    /** btnp(b, p) — true on the press frame, then repeatedly per the configured repeat timing. */
    fun btnp(b: Int, p: Int = 0, fps: Int): Boolean {
        if (b !in 0..7 || p !in 0..7) return false
        val n = framesHeld[p][b]
        // Relies on beginFrame having run: the count is 1 only on the first frame a bit is set.
        if (n == 1) return true // fresh press
        if (n == 0) return false // not held
        // 0x5F5C / 0x5F5D hold the first-repeat delay and the repeat interval (0 = defaults 15 / 4),
        // 255 in the delay disables repeating. At 60 fps or more both are scaled 2×.
        val delaySetting = ram.get(0x5F5C)
        if (delaySetting == 0xFF) return false // off
        val scale = if (fps >= 60) 2 else 1
        val delay = (if (delaySetting == 0) 15 else delaySetting) * scale // frames to wait after the press
        val it = ram.get(0x5F5D)
        val interval = (if (it == 0) 4 else it) * scale // frames between repeats
        // With defaults at 30 fps: true at n=1, then n=16, 20, 24; at 60 fps delay 30 and interval
        // 8 give n=1, 31, 39.
        return n > delay && (n - delay - 1) % interval == 0
    }

    /**
     * Packed `btnp()` bitfield — p0 in bits 0–7, p1 in bits 8–15.
     */
    fun btnpBits(fps: Int): Int {
        var word = 0
        for (p in 0..1) {
            for (b in 0..7) {
                // Only players 0 and 1 are packed; players 2..7 need btnp directly.
                if (btnp(b, p, fps)) word = word or (1 shl (b + p * 8))
            }
        }
        return word
    }

    private companion object
}
