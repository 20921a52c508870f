/*
 * Bound reference that forwards frame waits to the console's waitFrames.
 */
package com.bririria.kiko.runtime

internal class ApiPrintWaitFrames2(private val receiver: FantasyConsole) : suspend (Int) -> Unit {
    override suspend fun invoke(frames: Int) {
        receiver.waitFrames(frames)
    }
}
