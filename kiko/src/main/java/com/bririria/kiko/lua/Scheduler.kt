package com.bririria.kiko.lua

/**
 * Single-slot task handoff: at most one task is pending at a time, and [run]
 * executes posted tasks one after another in a loop until none is left.
 */
class Scheduler {
    private var next: (() -> Unit)? = null

    fun post(task: () -> Unit) {
        // The single slot holds only one task, so posting twice before run would drop work.
        check(next == null) { "two tasks posted at once" }
        next = task
    }

    fun run() {
        while (true) {
            // A task may post another while running; the loop picks it up on the next pass.
            val task = next ?: return
            next = null
            task()
        }
    }
}
