package com.bririria.kiko.lua

/**
 * Everything about a function that closure instances made from it share: its name,
 * parameters, upvalue descriptors, body and the size of its slot array.
 */
class FunctionProto(
    val name: String,
    val params: Array<LocalVar>,
    val isVararg: Boolean,
    val upvals: Array<UpvalDesc>,
    val body: Block,
    /** Number of slots a frame for this function needs. */
    val numSlots: Int,
    val line: Int,
)
