package com.bririria.kiko.lua

/** One activation of a function: its local slots, its closure's upvalue cells and its extra arguments. */
class Frame(
    val interp: Interpreter,
    val slots: Array<Any?>,
    val upvals: Array<Cell>,
    val varargs: List<Any?>,
)
