package com.bririria.kiko.player

import com.bririria.kiko.cart.CartLoader
import com.bririria.kiko.cart.P8scii
import com.bririria.kiko.runtime.ConsoleHost
import com.bririria.kiko.runtime.FantasyConsole
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns a console and drives its frame loop.
 *
 * [resume] loads the cart on first use and starts the loop, [pause] stops the
 * loop and flushes cartdata, and [close] aborts the console and tears
 * everything down. The renderer reads published frames through [copyFrame].
 *
 * The loop steps at the console's fps. A frame that runs late does not trigger
 * a catch-up burst of simulation steps; a lag spike beyond [MAX_LAG] resets the
 * clock instead.
 *
 * Everything that touches the console (frame step, buttons, pointer, scroll,
 * typing) runs on one dispatcher: [gameDispatcher] when given, otherwise a
 * dedicated game thread. A watchdog on [watchdogDispatcher] aborts a step that
 * runs longer than [maxFrame].
 */
class KikoPlayer internal constructor(
    private val source: suspend () -> ByteArray?,
    saves: KikoSaveStore?,
    private val host: KikoPlayerHost,
    private val openAudio: (Int) -> KikoAudioSink?,
    private val gameDispatcher: CoroutineDispatcher?,
    private val watchdogDispatcher: CoroutineDispatcher,
    private val timeSource: TimeSource.WithComparableMarks,
    private val saveBuffer: SaveBuffer,
) : AutoCloseable {
    /**
     * @param source Reads the cart file's bytes; null when there is no cart.
     * @param saves Where the cart's cartdata is read from and written to;
     *   may be null.
     * @param host The platform hooks ([KikoPlayerHost] documents the contract).
     * @param openAudio Creates the sound output for the given sample rate;
     *   null while audio is unavailable.
     */
    constructor(
        source: suspend () -> ByteArray?,
        saves: KikoSaveStore? = null,
        host: KikoPlayerHost = object : KikoPlayerHost {},
        openAudio: (Int) -> KikoAudioSink? = ::openPlatformAudioSink,
    ) : this(
        source = source,
        saves = saves,
        host = host,
        openAudio = openAudio,
        gameDispatcher = null,
        watchdogDispatcher = Dispatchers.Default,
        timeSource = TimeSource.Monotonic,
        saveBuffer = SaveBuffer(saves),
    )

    sealed interface Status {
        /** The console is starting. */
        data object Loading : Status

        /** The cart cannot be played. */
        data class Failed(
            val reason: Reason,
        ) : Status

        /** Running. */
        data object Playing : Status

        /** The cart finished or stopped responding; this player's work is over. */
        data class Stopped(
            val error: String?,
        ) : Status
    }

    enum class Reason {
        /** The cart file could not be read. */
        NO_CART,

        /** The bytes are not a loadable cart. */
        NOT_A_CART,
    }

    private val _status = MutableStateFlow<Status>(Status.Loading)
    val status: StateFlow<Status> = _status.asStateFlow()

    /** Bumped once per published frame; lets a renderer react to frames, not recompositions. */
    private val _frameNumber = MutableStateFlow(0L)
    val frameNumber: StateFlow<Long> = _frameNumber.asStateFlow()

    /** Our own scope: never the app scope, so leaving a cart can never take anything else with it. */
    private val scope = CoroutineScope(SupervisorJob())

    /** The live console; null until loaded and after the cart ends or the player closes. */
    @Volatile
    internal var console: FantasyConsole? = null
        private set

    /** The cart ended for good: the loop must not restart this player. */
    @Volatile
    private var ended = false

    /** Published frames (one 128x128 screen each), newest at `(published - 1) % size`. */
    private val buffers = Array(3) { IntArray(16384) }

    @Volatile
    private var published = 0L

    /** Created on first use, only when no [gameDispatcher] was given. */
    private val gameThread = lazy { newGameThread() }

    /**
     * Copies the latest published frame into [into] and returns its number, or
     * 0 before the first frame. Three buffers let the writer render the next
     * frame while the reader copies the current one.
     */
    fun copyFrame(into: IntArray): Long {
        while (true) {
            val seen = published
            if (seen == 0L) return 0L
            // The index is `(seen - 1) % 3`, so frame 1 is in buffer 0, frame 4 in buffer 0 again;
            // `endIndex` caps the copy at one 128x128 screen even when [into] is larger.
            buffers[((seen - 1) % buffers.size).toInt()].copyInto(into, endIndex = 16384)
            // The writer may have lapped into the buffer we copied: our copy
            // may have been rewritten mid-read. Try again from the fresh frame.
            if (published - seen < buffers.size - 1) return seen
        }
    }

    /** The single thread the console is touched from (see the class KDoc). */
    private val dispatcher: CoroutineDispatcher
        get() = gameDispatcher ?: gameThread.value.dispatcher

    /** The loop that steps the console; cancelled by [pause] and [close]. */
    private var loop: Job? = null

    /** Set once by [close]; a closed player never resumes. */
    @Volatile
    private var closed = false

    /** The live step's start mark while one runs; null while idle. The watchdog reads it. */
    @Volatile
    private var stepStarted: ComparableTimeMark? = null

    /** The watchdog aborted a wedged step. */
    @Volatile
    private var hung = false

    /** The cart's pause menu is up, as of the last step. Written on the game thread. */
    @Volatile
    private var menuOpen = false

    /** The player asked the game to pause. Cleared once the tap reaches the cart. */
    @Volatile
    private var pauseTapPending = false

    /** A pause tap reached the cart. Game-thread only. */
    private var pauseTapDelivered = false

    /** The latest button mask per player. Re-applied to a freshly loaded console. */
    private val held = IntArray(8)

    /** How long one step may run before the watchdog aborts it. */
    internal var maxFrame: Duration = 10.seconds
        private set

    /** Feed the cart. Any thread. */
    fun setButtons(
        mask: Int,
        playerIndex: Int,
    ) {
        // Player indices outside 0 to 7 are ignored rather than stored.
        if (playerIndex !in held.indices) return
        held[playerIndex] = mask
        onGameThread { it.setButtons(playerIndex, mask) }
    }

    /**
     * A clean tap of the pause button for player 0: press then release.
     * Used by the player's "open pause menu" affordance to surface the cart's
     * own menu. No-op while there is no running cart.
     */
    fun tapPause() {
        // Snapshot held so the tap does not wipe real input: a player holding
        // a direction would otherwise read as released and the character stops.
        val buttons = held[0]
        onGameThread {
            // Press and release go in back to back in one task, so no step can run between them;
            // the cart receives the 0x40 bit as a single tap while the held directions stay as
            // they were.
            it.setButtons(0, buttons or 0x40)
            it.setButtons(0, buttons)
            pauseTapDelivered = true
        }
    }

    /**
     * The player's one pause request. Delegates to [tapPause]. Returns false
     * when already open / pending or when not Playing (no duplicate tap).
     */
    fun openPauseMenu(): Boolean {
        // Playing only, with no menu open and no tap still pending.
        if (_status.value != Status.Playing || menuOpen || pauseTapPending) return false
        // Set before the tap is queued so a second quick call returns false even before the game
        // thread runs the tap.
        pauseTapPending = true
        tapPause()
        return true
    }

    /** The pointer over the picture and its buttons. */
    fun setPointer(
        x: Int,
        y: Int,
        pointerButtons: Int,
    ) {
        onGameThread { it.setPointer(x, y, pointerButtons) }
    }

    /** Scroll the wheel by [steps]. */
    fun scroll(steps: Int) {
        onGameThread { it.scroll(steps) }
    }

    /** Type text into the cart, converted from Unicode to P8SCII. */
    fun type(text: String) {
        onGameThread { it.type(P8scii.fromUnicode(text)) }
    }

    /**
     * Runs [action] against the live console, on the one thread all console
     * access belongs to. Dropped when there is no console (not loaded, or
     * ended): input for a dead console is dead too.
     */
    private fun onGameThread(action: (FantasyConsole) -> Unit) {
        val game = console ?: return
        // No new console work once the player is closed.
        if (closed) return
        // The captured console is used, not the field, so an action queued before the cart ended
        // still targets the console it was meant for.
        scope.launch(dispatcher) { action(game) }
    }

    /**
     * Start (or restart) the loop. A no-op while closed, ended or running.
     *
     * The console is created by the loop itself on the game dispatcher, not on
     * the caller's thread. [status] reads [Status.Loading] until the console is up.
     */
    fun resume() {
        if (closed || ended || loop?.isActive == true) return
        loop =
            scope.launch(dispatcher) {
                try {
                    // A paused player keeps its console, so a resume continues the same game
                    // instead of loading the cart again.
                    val game = console ?: load()
                    if (game != null) play(game)
                } finally {
                    // The loop ended: by pause(), by the cart, or by aborting a
                    // wedged step. A closed player frees its console here.
                    if (closed) console = null
                }
            }
    }

    /**
     * Stop playing and flush cartdata. The console is kept for the next
     * [resume].
     */
    fun pause() {
        loop?.cancel()
        loop = null
        saveBuffer.flush()
    }

    /**
     * Seal the player: abort and drop the live console, cancel the loop, close
     * the [SaveBuffer], cancel the scope and close the game thread if one was
     * started.
     */
    override fun close() {
        if (closed) return
        closed = true
        // Abort comes first because a step blocked on the game thread would otherwise keep the
        // loop from seeing its cancellation.
        console?.abort() // unblocks a game-thread step
        console = null
        loop?.cancel()
        loop = null
        saveBuffer.close()
        scope.cancel()
        // Checking the lazy avoids creating a thread only to close it when none was ever started.
        if (gameThread.isInitialized()) {
            gameThread.value.close()
        }
    }

    /** The watchdog's verdict on the live step; false while idle. */
    private fun isStuck(after: Duration): Boolean = (stepStarted?.elapsedNow() ?: Duration.ZERO) > after

    /** The watchdog's teardown: marks the game hung and aborts the console. */
    private fun stopHungGame() {
        hung = true
        console?.abort()
    }

    private val consoleHost =
        object : ConsoleHost {
            override fun log(message: String) = host.log(message)

            override fun loadCartData(id: String): IntArray? = saveBuffer.get(id)

            override fun saveCartData(
                id: String,
                values: IntArray,
            ) = saveBuffer.save(id, values)

            override fun utcOffsetSeconds(): Int = host.utcOffsetSeconds()

            override fun loadCart(name: String): ByteArray? = host.loadCart(name)

            override fun memoryLow(): Boolean = isMemoryLow()
        }

    private suspend fun load(): FantasyConsole? {
        val bytes =
            try {
                // CancellationException is rethrown so pause or close still cancels the load; any
                // other read failure is logged and treated as no cart.
                source()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                host.log("Could not read the cart: $error")
                null
            }
        if (bytes == null) {
            _status.value = Status.Failed(Reason.NO_CART)
            return null
        }
        // Fetch cartdata now so the console is ready the moment it steps: the
        // fetch suspends and the engine is synchronous.
        saveBuffer.load()
        return try {
            FantasyConsole(CartLoader.load(bytes), consoleHost)
                .also { game ->
                    console = game
                    // A button pressed while the console was not yet running is still held.
                    held.forEachIndexed { index, mask -> if (mask != 0) game.setButtons(index, mask) }
                }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } // pause or close
        catch (error: Throwable) {
            // A corrupt cart can fail anywhere in the parser
            host.log("Could not load the cart: $error")
            _status.value = Status.Failed(Reason.NOT_A_CART)
            null
        }
    }

    private suspend fun play(game: FantasyConsole) {
        // A cart can already be finished before its first step here
        if (game.state != FantasyConsole.State.RUNNING) {
            end(game)
            return
        }
        _status.value = Status.Playing
        // The sink is opened for 22050 Hz samples; when it is null the loop runs without sound.
        val sound = openAudio(22050)

        // The step watchdog rides on its own dispatcher, not the game
        // dispatcher, so a wedged step cannot starve it.
        val watchdog =
            scope.launch(watchdogDispatcher) {
                while (isActive) {
                    delay(WATCHDOG_INTERVAL)
                    // With a one second tick and a ten second limit, a wedged step is aborted
                    // between ten and eleven seconds after it began.
                    if (isStuck(maxFrame)) stopHungGame()
                }
            }
        try {
            // Targeted deadlines, not busy-polling: the gap between frames is
            // spent suspended.
            var deadline = timeSource.markNow()
            var wait: Duration = Duration.ZERO
            var afterYield = false
            while (currentCoroutineContext().isActive) {
                // Too far behind: reset the clock instead of catching up.
                if (afterYield && wait < -MAX_LAG) deadline = timeSource.markNow()
                afterYield = false
                // The mark is set just before the step and cleared in the finally, so the watchdog
                // only ever times a step that is actually running.
                stepStarted = timeSource.markNow()
                try {
                    game.step()
                } finally {
                    stepStarted = null
                }
                // Read after every step so [openPauseMenu] can refuse a tap while the cart's menu
                // is already up.
                menuOpen = game.isPaused
                // Once the tap reached the cart, the pending request is settled.
                if (pauseTapDelivered) {
                    pauseTapDelivered = false
                    pauseTapPending = false
                }
                // The state is checked before the frame is published, so the last frame is
                // published once, by [end].
                if (game.state != FantasyConsole.State.RUNNING) {
                    end(game)
                    break
                }
                publishFrame(game)
                sound?.write(game.audioBuffer, game.audioSamples)
                // One frame's slot is added to the old deadline rather than to now, so small
                // overruns are absorbed by the next wait; at 30 fps each slot is about 33.3 ms.
                deadline += 1.seconds / game.fps
                // Positive while the next deadline is still ahead, negative by how far behind the
                // loop is.
                wait = -deadline.elapsedNow()
                if (wait.isPositive()) {
                    delay(wait)
                } else {
                    // Keep cooperative progress when behind, but do not execute
                    // an unbounded catch-up burst on the game dispatcher.
                    yield()
                    afterYield = true
                }
            }
        } finally {
            watchdog.cancel()
            sound?.close()
        }
    }

    private fun end(game: FantasyConsole) {
        publishFrame(game)
        // Set before the console is dropped, so [resume] never starts a loop that would load the
        // cart again.
        ended = true
        console = null
        // A hung game reports the watchdog's message in place of any error the console holds.
        _status.value = Status.Stopped(if (hung) "the game stopped responding" else game.error)
    }

    private fun publishFrame(game: FantasyConsole) {
        val next = published + 1
        game.render(buffers[((next - 1) % buffers.size).toInt()])
        // The frame is rendered into `(next - 1) % 3` before this write, so a reader that sees
        // `next` finds a complete picture; with three buffers the writer reaches the reader's
        // buffer again only two publishes later.
        published = next // the volatile write the reader's copy is ordered by
        _frameNumber.value = next
    }

    companion object {
        /** Beyond this the clock resets instead of stepping. */
        private val MAX_LAG = 250.milliseconds

        private val WATCHDOG_INTERVAL = 1.seconds
    }
}
