/*
 * A label does nothing when run and yields no signal.
 */
package com.bririria.kiko.lua

class LabelStat(line: Int, val name: String) : Stat(line) {
    override suspend fun exec(f: Frame): Any? = null
}
