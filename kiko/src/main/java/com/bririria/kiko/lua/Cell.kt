/*
 * A mutable box: one value in v, read and reassigned in place.
 */
package com.bririria.kiko.lua

class Cell(
    var v: Any?,
)
