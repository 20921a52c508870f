/*
 * Drives KikoGame under the Compose UI test rule, using players built from inline text carts, and
 * checks rendering, status labels, keys, the pause menu, touch, pointer input and visibility. Each
 * player comes from the helper, which records it for closing after the test and sends the cart's
 * log calls into one shared list. Most checks wait up to five seconds until the newest log line or
 * a captured pixel reaches an expected value, since the game produces frames on its own schedule.
 * Audio is opened as null, so no sound device is involved.
 */
package com.bririria.kiko.compose

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.bririria.kiko.player.KikoPlayer
import com.bririria.kiko.player.KikoPlayerHost
import java.util.Collections
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.awaitCancellation

@OptIn(ExperimentalTestApi::class)
class KikoGameTest {
    /**
     * Written by every player's host and read by the waits; it is synchronized so that appends and
     * reads made on different threads do not interleave.
     */
    private val logs: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Every player created here, each closed by closePlayers after the test.
     */
    private val players = ArrayList<KikoPlayer>()

    /**
     * Wraps the Lua as the smallest text cart: a __lua__ header line, the code and a trailing
     * newline.
     */
    private fun player(lua: String) = player { "__lua__\n$lua\n".encodeToByteArray() }

    /**
     * The source suspends and may return null, which the overlay test uses to reach the loading
     * and no-cart states.
     */
    private fun player(source: suspend () -> ByteArray?) =
        KikoPlayer(
            source = source,
            host = object : KikoPlayerHost {
                override fun log(message: String) {
                    logs += message
                }
            },
            openAudio = { null },
        ).also { players += it }

    /**
     * Runs after every test, so no player outlives its test, including the players made inside
     * loops.
     */
    @AfterTest
    fun closePlayers() = players.forEach(KikoPlayer::close)

    /**
     * Compares only the newest line, so a value logged earlier and then replaced does not count;
     * the message shows the latest line so a timeout shows where the cart stalled.
     */
    private fun ComposeUiTest.awaitLog(expected: String) =
        waitUntil("the cart logs '$expected' (last: ${logs.lastOrNull()})", 5000) { logs.lastOrNull() == expected }

    private val red = Color(0xFFFF004D)

    /**
     * Captures the whole root again on every call, so x and y are root image coordinates.
     */
    private fun ComposeUiTest.pixel(x: Int, y: Int): Color = onRoot().captureToImage().toPixelMap()[x, y]

    @Test
    fun `the picture is integer scaled and centred`() = runComposeUiTest {
        // cls(8) fills the screen with the colour held in red, and pset paints only the top-left
        // device pixel in colour 12.
        val player = player("function _draw() cls(8) pset(0, 0, 12) end")
        setContent { KikoGame(player, Modifier.size(400.dp, 300.dp), showTouchControls = false) }
        // Waits for the centre to turn red, which means a frame has been drawn.
        waitUntil("a frame shows", 5000) { pixel(200, 150) == red }
        // 300 px fit two device pixels each: a 256 px square at (72, 22).
        assertEquals(Color(0xFF29ADFF), pixel(73, 23))
        // (74, 22) is the first column of device pixel 1, so only the top-left 2x2 block carries
        // the other colour.
        assertEquals(red, pixel(74, 22))
        // (327, 277) is the last screen pixel of the square: 72 + 256 - 1 and 22 + 256 - 1.
        assertEquals(red, pixel(327, 277))
        // One pixel beyond each edge is black letterbox: 71 on the left, 328 on the right and 278
        // below.
        assertEquals(Color.Black, pixel(71, 150))
        assertEquals(Color.Black, pixel(328, 150))
        assertEquals(Color.Black, pixel(200, 278))
    }

    @Test
    fun `the status overlay tells loading failures and endings apart`() {
        // Only fixes each lambda's type as a suspending source, so the list below can be written
        // with plain lambdas.
        fun source(bytes: suspend () -> ByteArray?) = bytes
        // A source that never returns stays on loading, null means no cart, three arbitrary bytes
        // are not a cart, code that finishes shows the ended label, and nil arithmetic shows the
        // game error.
        val cases = listOf(
            source { awaitCancellation() } to KikoLabels.Default.loading,
            source { null } to KikoLabels.Default.noCart,
            source { byteArrayOf(1, 2, 3) } to KikoLabels.Default.notACart,
            source { "__lua__\nx = 1\n".encodeToByteArray() } to "fin",
            source { "__lua__\nx = nil + 1\n".encodeToByteArray() } to KikoLabels.Default.gameError,
        )
        // Each case gets a fresh runComposeUiTest, so every game starts in a new composition.
        for ((source, text) in cases) runComposeUiTest {
            // gameEnded is set to "fin" to show that the ended text comes from the labels passed
            // in, not from the defaults.
            setContent { KikoGame(player(source), labels = KikoLabels(gameEnded = "fin")) }
            waitUntil(text, 5000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun `keys set buttons and type until focus leaves`() = runComposeUiTest {
        // Logs btn() and stat(31) on every update, so each line reflects the input of the latest
        // frame.
        val player = player("poke(0x5f2d, 1) function _update() log(btn() .. ' ' .. stat(31)) end")
        // Assigned during composition so that the test thread can clear focus later.
        var clearFocus = {}
        setContent {
            val focus = LocalFocusManager.current
            clearFocus = { focus.clearFocus() }
            KikoGame(player, Modifier.size(400.dp, 300.dp))
        }
        // The trailing space means no buttons are held and nothing is typed.
        awaitLog("0 ")
        onRoot().performKeyInput { keyDown(Key.DirectionLeft) }
        // The left arrow alone sets the mask to 1.
        awaitLog("1 ")
        onRoot().performKeyInput { keyDown(Key.Z) }
        // Z adds 16 to left's 1, giving 17.
        awaitLog("17 ")
        onRoot().performKeyInput { keyUp(Key.DirectionLeft) }
        // Releasing left leaves only Z's 16.
        awaitLog("16 ")
        onRoot().performKeyInput {
            // X and Enter raise the mask to 112, and Enter also types a carriage return into the
            // second field.
            keyDown(Key.X)
            keyDown(Key.Enter)
        }
        // Searches every line, not only the last, because the typed character need not show up in
        // the newest one.
        waitUntil("enter types a return", 5000) { "112 \r" in logs }
        // Once focus is cleared, every held key must drop and nothing may be typed, so the log
        // falls back to "0 ".
        runOnIdle { clearFocus() }
        awaitLog("0 ")
    }

    @Test
    fun `escape opens the pause menu then exits`() = runComposeUiTest {
        val player = player("function _draw() cls(8) end")
        var exits = 0
        // Kept in state so that assigning it after setContent recomposes KikoGame with the new
        // callback.
        var onExit by mutableStateOf<(() -> Unit)?>(null)
        setContent { KikoGame(player, Modifier.size(400.dp, 300.dp), showTouchControls = false, onExit = onExit) }
        // A red centre shows the game is running before escape is pressed.
        waitUntil("playing", 5000) { pixel(200, 150) == red }
        // A tap right after another reads as one held press, so each waits for the next frames.
        fun escape() {
            Thread.sleep(200)
            onRoot().performKeyInput { pressKey(Key.Escape) }
        }
        escape()
        // Any non-red centre counts as the menu being drawn over the game.
        waitUntil("the menu shows", 5000) { pixel(200, 150) != red }
        // Without an exit, escape taps pause, which closes the menu again.
        escape()
        waitUntil("the menu closes", 5000) { pixel(200, 150) == red }
        // Once an exit callback exists, the second escape inside the menu exits instead of
        // unpausing.
        onExit = { exits++ }
        escape()
        waitUntil("the menu shows", 5000) { pixel(200, 150) != red }
        escape()
        // Exactly 1: the callback ran once.
        waitUntil("exit", 5000) { exits == 1 }
    }

    @Test
    fun `touch controls press buttons in both layouts`() {
        // Landscape 400x300 and portrait 300x500, so both touch layouts are exercised.
        for (size in listOf(400 to 300, 300 to 500)) runComposeUiTest {
            // logs is shared between iterations, and the previous one ended on "0", which would
            // satisfy the first wait at once if the list were not cleared.
            logs.clear()
            val player = player("function _update() log(btn()) end")
            setContent { KikoGame(player, Modifier.size(size.first.dp, size.second.dp)) }
            awaitLog("0")
            val pad = onNodeWithContentDescription(KikoLabels.Default.directionPad)
            // Touching 4 px in from the middle of the left edge presses left alone: 1.
            pad.performTouchInput { down(centerLeft + Offset(4f, 0f)) }
            awaitLog("1")
            // The top-left corner presses a diagonal: left's 1 plus 4 gives 5.
            pad.performTouchInput { moveTo(topLeft + Offset(4f, 4f)) }
            awaitLog("5")
            // The centre of the pad holds nothing.
            pad.performTouchInput { moveTo(center) }
            awaitLog("0")
            pad.performTouchInput { up() }
            val buttons = onNodeWithContentDescription(KikoLabels.Default.actionButtons)
            // The lower-left of the button area gives 16, the upper-right 32, and the centre both,
            // 48.
            buttons.performTouchInput { down(bottomLeft + Offset(width * 0.2f, -height * 0.2f)) }
            awaitLog("16")
            buttons.performTouchInput { moveTo(topRight + Offset(-width * 0.2f, height * 0.2f)) }
            awaitLog("32")
            buttons.performTouchInput { moveTo(center) }
            awaitLog("48")
            buttons.performTouchInput { up() }
            // Lifting the finger releases everything.
            awaitLog("0")
        }
        runComposeUiTest {
            // With touch controls off, the pad node is never composed.
            setContent { KikoGame(player("x = 1"), showTouchControls = false) }
            onNodeWithContentDescription(KikoLabels.Default.directionPad).assertDoesNotExist()
        }
    }

    @Test
    fun `the pointer maps to device pixels and the wheel scrolls`() = runComposeUiTest {
        // w adds the wheel value on every update, so one scroll stays visible in the last field.
        val player = player("poke(0x5f2d, 1) w = 0 function _update() w += stat(36) log(stat(32) .. ' ' .. stat(33) .. ' ' .. stat(34) .. ' ' .. w) end")
        setContent { KikoGame(player, Modifier.size(400.dp, 300.dp), showTouchControls = false) }
        awaitLog("0 0 0 0")
        // Root point (200, 86) lies 128 and 64 px into the square at (72, 22); at two px per
        // device pixel that is (64, 32).
        onRoot().performMouseInput { moveTo(Offset(72f + 128f, 22f + 64f)) }
        awaitLog("64 32 0 0")
        onRoot().performMouseInput {
            press()
            // The press sets the third field to 1, and a scroll of -1 adds 1 to w.
            scroll(-1f)
        }
        awaitLog("64 32 1 1")
        onRoot().performMouseInput {
            release()
            // (10, 290) maps to (-31, 134), which is outside the screen, so the logged position
            // clamps to 0 and 127.
            moveTo(Offset(10f, 290f))
        }
        awaitLog("0 127 0 1")
    }

    @Test
    fun `the player runs only while the game is shown`() = runComposeUiTest {
        val player = player("n = 0 function _update() n += 1 log(n) end")
        var shown by mutableStateOf(true)
        // Leaving composition pauses the player but does not close it, so showing it again resumes
        // the same state.
        setContent { if (shown) KikoGame(player) }
        waitUntil("frames", 5000) { logs.size > 3 }
        shown = false
        // Waits for idle and then a short extra delay, so a frame already in flight can log before
        // the count is taken.
        waitForIdle()
        Thread.sleep(200)
        val paused = logs.size
        Thread.sleep(300)
        // No frame ran during the 300 ms the game was hidden.
        assertEquals(paused, logs.size)
        shown = true
        waitUntil("frames again", 5000) { logs.size > paused + 2 }
        // The next number follows the last one logged, so n kept its value and the cart did not
        // restart.
        assertTrue(logs[paused] == (paused + 1).toString(), "the same game continues")
    }
}
