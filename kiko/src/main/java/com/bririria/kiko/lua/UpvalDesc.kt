package com.bririria.kiko.lua

/** How a function captures an outer local: from an enclosing function's locals (fromLocal)
 *  or from one of its upvalues (fromUpval). */
class UpvalDesc(val name: String, val fromLocal: LocalVar?, val fromUpval: Int)
