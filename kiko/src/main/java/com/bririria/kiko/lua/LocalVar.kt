package com.bririria.kiko.lua

/**
 * A resolved local variable. [slot] is its index in the frame's slots;
 * [captured] marks a variable closed over by a nested function, in which
 * case the slot holds a [Cell].
 */
class LocalVar(val name: String, val slot: Int) {
    /**
     * Defaults to false. When true, every write to the slot must wrap the value in a Cell.
     */
    var captured = false
}
