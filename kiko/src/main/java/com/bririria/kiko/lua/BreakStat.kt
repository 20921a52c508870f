/*
 * A statement that always returns BreakSignal, which Block hands up unchanged.
 */
package com.bririria.kiko.lua

internal class BreakStat(line: Int) : Stat(line) {
    override suspend fun exec(f: Frame): Any? = BreakSignal
}
