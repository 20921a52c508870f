/*
 * Holds one shared, read-only empty list of Lua values.
 */
package com.bririria.kiko.lua

internal val NONE = emptyList<Any?>()
