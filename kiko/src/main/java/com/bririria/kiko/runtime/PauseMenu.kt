/*
 * Runs the pause overlay: up to five optional custom rows sit between fixed "continue" and "reset
 * cart" rows, and the row list is rebuilt from the slots on every call. `step` reads one frame of
 * input and returns an `Action` for the caller to carry out. `draw` paints a bordered box into a
 * 128×128 pixel buffer. The two share the `selected` cursor, which `open` resets.
 */
package com.bririria.kiko.runtime

import com.bririria.kiko.lua.Interpreter
import com.bririria.kiko.lua.LuaFunction

/**
 * The pause overlay. It always shows "continue" and "reset cart", with up to
 * five custom rows in between; empty slots are skipped.
 */
class PauseMenu {
    class Item(
        val label: String,
        val callback: LuaFunction,
    )

    /**
     * Slot order sets row order. A null slot is simply left out of the list, so the rows below it
     * move up.
     */
    val items = arrayOfNulls<Item>(5)
    var isOpen = false
        private set

    private var selected = 0

    fun open() {
        isOpen = true
        selected = 0
    }

    fun close() {
        isOpen = false
    }

    private sealed interface Entry {
        val label: String

        data object Continue : Entry {
            override val label = "continue"
        }

        class Custom(
            val index: Int,
            override val label: String,
        ) : Entry

        data object Reset : Entry {
            override val label = "reset cart"
        }
    }

    private fun entries(): List<Entry> {
        val list = mutableListOf<Entry>()
        list.add(Entry.Continue)
        // The row keeps its slot index so that `step` can look the callback up again in `items`.
        items.forEachIndexed { index, item -> if (item != null) list.add(Entry.Custom(index, item.label)) }
        list.add(Entry.Reset)
        return list
    }

    sealed interface Action {
        data object None : Action

        data object Resume : Action

        data object Reset : Action

        class Call(
            val callback: LuaFunction,
            val buttons: Int,
        ) : Action
    }

    /** Input while open: up/down move the cursor, the pause button resumes, the action buttons
     *  pick the focused row, and left/right/action on a custom row run its callback. Returns what to do. */
    fun step(
        input: Input,
        fps: Int,
    ): Action {
        val entries = entries()
        // Adding size−1 before the modulo keeps the result non-negative. With four rows, pressing
        // up at 0 gives (0+4−1)%4 = 3, which wraps to the last row.
        if (input.btnp(2, fps = fps)) selected = (selected + entries.size - 1) % entries.size
        if (input.btnp(3, fps = fps)) selected = (selected + 1) % entries.size
        // The pause button is checked before the clamp and the row lookup, so it resumes whatever
        // row is focused.
        if (input.btnp(6, fps = fps)) return Action.Resume
        // The slots can be emptied while the menu is open, which shrinks the list. This clamp
        // keeps the cursor on a valid row.
        selected = selected.coerceIn(entries.indices)
        val entry = entries[selected]
        val left = input.btnp(0, fps = fps)
        val right = input.btnp(1, fps = fps)
        val action = input.btnp(4, fps = fps) || input.btnp(5, fps = fps)
        if (entry is Entry.Custom && (left || right || action)) {
            // These are the button bits handed to the callback. For example, left with an action
            // button gives 0x01|0x20 = 0x21.
            var buttons = 0
            if (left) buttons = buttons or 0x01
            if (right) buttons = buttons or 0x02
            if (action) buttons = buttons or 0x20
            items[entry.index]?.let { return Action.Call(it.callback, buttons) }
        }
        // A custom row has already returned through `Call` above, so here the action only matters
        // for "continue" and "reset cart".
        if (action) {
            return when (entry) {
                Entry.Continue -> Action.Resume
                Entry.Reset -> Action.Reset
                else -> Action.None
            }
        }
        return Action.None
    }

    /** Draws the overlay on top of the frame, centered. */
    fun draw(out: IntArray) {
        val entries = entries()
        val labelWidth = entries.maxOf { it.label.length }
        // The three extra characters make room for the cursor column, since labels start 8px after
        // it. With "reset cart" (10 characters) as the longest label: (10+3)*4 = 52, so width is
        // 60 and x0 is 34.
        val innerWidth = (labelWidth + 3) * 4
        val width = innerWidth + 8
        // Each row is 8px tall plus 8px of padding. With no custom rows this gives 2*8+8 = 24, so
        // y0 is 52.
        val height = entries.size * 8 + 8
        val x0 = (128 - width) / 2
        val y0 = (128 - height) / 2
        val black = Graphics.rgbOf(0)
        val white = Graphics.rgbOf(7)
        for (y in y0 until y0 + height) {
            for (x in x0 until x0 + width) {
                val edge = x == x0 || x == x0 + width - 1 || y == y0 || y == y0 + height - 1
                out[y * 128 + x] = if (edge) white else black
            }
        }
        entries.forEachIndexed { i, entry ->
            val y = y0 + 5 + i * 8
            if (i == selected) text(out, ">", x0 + 4, y, white)
            text(out, entry.label, x0 + 4 + 8, y, white)
        }
    }

    /** Draws text with the small 5-row font: 4px advance, 8px for characters from 128 up. */
    private fun text(
        out: IntArray,
        s: String,
        sx: Int,
        sy: Int,
        color: Int,
    ) {
        var x = sx
        for (ch in s) {
            val g = Font.glyph(ch.code and 0xff)
            if (g != null) {
                for (row in 0 until 5) {
                    val bits = g.rows[row]
                    for (c in 0 until g.width) {
                        // The glyph's highest used bit is its leftmost column.
                        if (bits and (1 shl (g.width - 1 - c)) != 0) {
                            val px = x + c
                            val py = sy + row
                            if (px in 0..127 && py in 0..127) out[py * 128 + px] = color
                        }
                    }
                }
                // Characters with no glyph add no advance.
                x += if (ch.code >= 128) 8 else 4
            }
        }
    }

    companion object {
        /** Menu item labels are capped at 16 characters. */
        fun label(value: Any?): String = Interpreter.tostr(value).take(16)
    }
}
