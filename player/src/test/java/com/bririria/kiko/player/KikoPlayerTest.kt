/*
 * Tests KikoPlayer, which loads a cart from a suspend source, runs it away from the test coroutine
 * and publishes status, frames, logs and audio. Players are made through player(), which records
 * each one so closePlayers can close them after the test. Because work happens in the background,
 * tests wait on the status and frame flows or poll with eventually, each bounded by a five-second
 * timeout. Carts are Lua text built by cart(), and the Logs host gathers what both the cart and
 * the player log.
 */
package com.bririria.kiko.player

import com.bririria.kiko.player.KikoPlayer.Reason
import com.bririria.kiko.player.KikoPlayer.Status
import java.util.Collections
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TestTimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Puts the Lua source under a __lua__ header and appends any further sections, giving the bytes a
 * source returns.
 */
fun cart(lua: String, data: String = ""): ByteArray = "__lua__\n$lua\n$data".encodeToByteArray()

/** Collects what the player logs: the cart's `log` lines and the player's own messages. */
class Logs : KikoPlayerHost {
    // Synchronized because the player appends lines while the test reads them.
    val lines: MutableList<String> = Collections.synchronizedList(ArrayList())

    override fun log(message: String) {
        lines += message
    }
}

/** Waits, up to five seconds, until [condition] holds. */
suspend fun eventually(condition: () -> Boolean) = withTimeout(5000) { while (!condition()) delay(10) }

class KikoPlayerTest {
    private val players = ArrayList<KikoPlayer>()
    private val logs = Logs()

    private fun player(lua: String, data: String = "", openAudio: (Int) -> KikoAudioSink? = { null }) =
        KikoPlayer(source = { cart(lua, data) }, host = logs, openAudio = openAudio).also { players += it }

    /**
     * Waits for the first status other than Loading and fails after five seconds.
     */
    private suspend fun KikoPlayer.settled(): Status = withTimeout(5000) { status.first { it != Status.Loading } }

    @AfterTest
    fun closePlayers() = players.forEach(KikoPlayer::close)

    @Test
    fun `resume loads the cart and publishes its frames`() = runBlocking {
        val player = player("function _draw() cls(8) end")
        assertEquals(Status.Loading, player.status.value)
        player.resume()
        assertEquals(Status.Playing, player.settled())
        withTimeout(5000) { player.frameNumber.first { it >= 3 } }
        val pixels = IntArray(16384)
        assertTrue(player.copyFrame(pixels) >= 3)
        // 16384 is one 128 by 128 frame; 0xFFFF004D is the opaque ARGB value published for the
        // cls(8) colour.
        assertEquals(0xFFFF004D.toInt(), pixels[0])
    }

    @Test
    fun `a missing unreadable or wrong cart fails`() = runBlocking {
        suspend fun statusOf(source: suspend () -> ByteArray?) =
            KikoPlayer(source = source, host = logs, openAudio = { null }).also { players += it; it.resume() }.settled()
        assertEquals(Status.Failed(Reason.NO_CART), statusOf { null })
        // A source that throws fails the same way as one returning null, and the exception's
        // message is logged.
        assertEquals(Status.Failed(Reason.NO_CART), statusOf { error("disk gone") })
        assertTrue(logs.lines.any { "disk gone" in it })
        assertEquals(Status.Failed(Reason.NOT_A_CART), statusOf { byteArrayOf(1, 2, 3) })
    }

    @Test
    fun `a cart that ends or fails stops the player`() = runBlocking {
        val ended = player("x = 1").apply { resume() }
        // A cart that ends normally stops with a null error.
        eventually { ended.status.value == Status.Stopped(null) }
        val failed = player("function _update() x = nil + 1 end").apply { resume() }
        eventually { failed.status.value is Status.Stopped }
        val error = (failed.status.value as Status.Stopped).error!!
        assertTrue(error.startsWith("runtime error line 1: attempt to perform arithmetic on a nil value"), error)
    }

    @Test
    fun `the watchdog aborts a step that does not return`() = runBlocking {
        val time = TestTimeSource()
        val player = KikoPlayer(
            source = { cart("function _draw() while true do end end") },
            saves = null,
            host = logs,
            openAudio = { null },
            gameDispatcher = null,
            watchdogDispatcher = Dispatchers.Default,
            timeSource = time,
            saveBuffer = SaveBuffer(null),
        ).also { players += it }
        player.resume()
        assertEquals(Status.Playing, player.settled())
        withTimeout(10_000) {
            while (player.status.value == Status.Playing) {
                // Each pass moves the fake clock past maxFrame while the step is stuck, so the
                // watchdog running on Dispatchers.Default sees an overrun; the real delay gives it
                // time to act.
                time += player.maxFrame + 1.seconds
                delay(100)
            }
        }
        assertEquals(Status.Stopped("the game stopped responding"), player.status.value)
    }

    @Test
    fun `input reaches the cart`() = runBlocking {
        val player = player("poke(0x5f2d, 1) function _update() log(btn() .. ' ' .. stat(32) .. ' ' .. stat(33) .. ' ' .. stat(36) .. ' ' .. stat(31)) end")
        player.setButtons(2, 0)
        player.setButtons(1, 1)
        player.resume()
        eventually { logs.lines.isNotEmpty() }
        // setButtons takes the mask first: mask 2 for player 0 plus mask 1 for player 1 at bit 8
        // gives 258, held before the cart loaded.
        assertEquals("258 0 0 0 ", logs.lines.first(), "buttons held before the cart loaded")
        player.setButtons(0x10, 0)
        player.setPointer(3, 4, 1)
        player.scroll(1)
        player.type("k")
        // 0x10 replaces player 0's mask, so btn() becomes 256 + 16 = 272.
        eventually { logs.lines.any { it == "272 3 4 1 k" } }
    }

    @Test
    fun `the pause menu opens once`() = runBlocking {
        val player = player("function _update() end")
        assertFalse(player.openPauseMenu(), "not playing yet")
        player.resume()
        player.settled()
        assertTrue(player.openPauseMenu())
        assertFalse(player.openPauseMenu(), "pending")
        eventually { player.console?.isPaused == true }
        delay(100)
        assertFalse(player.openPauseMenu(), "open")
    }

    @Test
    fun `pause keeps the game and close ends it`() = runBlocking {
        val player = player("n = 0 function _update() n += 1 log(n) end")
        player.resume()
        eventually { logs.lines.size >= 3 }
        player.pause()
        delay(150)
        val paused = logs.lines.size
        delay(200)
        assertEquals(paused, logs.lines.size, "no steps while paused")
        player.resume()
        eventually { logs.lines.size > paused }
        // The next count continues from the last, so resume keeps the same game state.
        assertEquals((paused + 1).toString(), logs.lines[paused], "the same game goes on")
        player.close()
        delay(150)
        val closed = logs.lines.size
        player.resume()
        delay(200)
        assertEquals(closed, logs.lines.size)
        // After close, resume starts nothing and the console is released.
        assertEquals(null, player.console)
    }

    @Test
    fun `sound goes to the sink each frame and the sink closes with the loop`() = runBlocking {
        val writes = Collections.synchronizedList(ArrayList<Float>())
        var rate = 0
        var closed = false
        val sink = object : KikoAudioSink {
            override fun write(samples: FloatArray, count: Int) {
                // Records the loudest sample in each write.
                writes += (0 until count).maxOf { kotlin.math.abs(samples[it]) }
            }

            override fun close() {
                closed = true
            }
        }
        val player = player("sfx(0) function _update() end", "__sfx__\n001000001815018150181501c150\n") { rate = it; sink }
        player.resume()
        eventually { writes.size >= 3 }
        // The sink is opened at 22050 Hz and closed once pause stops the loop.
        assertEquals(22050, rate)
        assertTrue(writes.first() > 0.05f)
        player.pause()
        eventually { closed }
    }
}
