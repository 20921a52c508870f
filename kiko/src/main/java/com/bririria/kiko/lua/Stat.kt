/*
 * Base for statements; exec returns null normally, or a control signal.
 */
package com.bririria.kiko.lua

abstract class Stat(val line: Int) {
    abstract suspend fun exec(f: Frame): Any?
}
