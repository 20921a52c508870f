package com.bririria.kiko.lua

/** `do ... end`. */
class DoStat(line: Int, private val block: Block) : Stat(line) {
    /**
     * Runs the block in the same frame and passes its result, such as a return signal, on
     * unchanged.
     */
    override suspend fun exec(f: Frame): Any? = block.exec(f)
}
