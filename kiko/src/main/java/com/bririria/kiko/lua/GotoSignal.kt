package com.bririria.kiko.lua

/** Control-flow signal for `goto`, handed up until a block holding [label] resolves it. */
class GotoSignal(val label: String)
