package com.bririria.kiko.lua

/** Control-flow signal for `break`, bubbled up from statements. */
internal object BreakSignal
