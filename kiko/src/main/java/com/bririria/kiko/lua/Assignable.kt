package com.bririria.kiko.lua

/** Something that can be the target of an assignment. */
internal interface Assignable {
    /**
     * A non-Assignable target here makes AssignStat throw ClassCastException.
     */
    suspend fun assign(f: Frame, value: Any?)
}
