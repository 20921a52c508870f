/*
 * Running a goto returns one prebuilt GotoSignal carrying its target label.
 */
package com.bririria.kiko.lua

class GotoStat(line: Int, private val label: String) : Stat(line) {
    private val signal = GotoSignal(label)
    override suspend fun exec(f: Frame): Any? = signal
}
