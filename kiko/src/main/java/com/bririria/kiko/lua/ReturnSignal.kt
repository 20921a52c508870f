package com.bririria.kiko.lua

/** Control-flow signal from `return`. */
class ReturnSignal(val values: List<Any?>)
