package com.bririria.kiko.runtime

// Bound reference to `FantasyConsole.waitFrames`, used by `print`.
internal class ApiPrintWaitFrames1(private val receiver: FantasyConsole) : suspend (Int) -> Unit {
    /**
     * Suspends the caller until the console has waited the given frames.
     */
    override suspend fun invoke(frames: Int) {
        receiver.waitFrames(frames)
    }
}
