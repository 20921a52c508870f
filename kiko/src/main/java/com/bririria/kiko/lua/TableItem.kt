package com.bririria.kiko.lua

/** An entry in a table constructor; [key] is null for positional entries. */
class TableItem(val key: Expr?, val value: Expr)
