package com.bririria.kiko.runtime

import com.bririria.kiko.cart.Cart
import com.bririria.kiko.cart.CartFormatException
import com.bririria.kiko.cart.CartLoader
import com.bririria.kiko.lua.Closure
import com.bririria.kiko.lua.Fix
import com.bririria.kiko.lua.Interpreter
import com.bririria.kiko.lua.LuaAbort
import com.bririria.kiko.lua.LuaError
import com.bririria.kiko.lua.LuaFunction
import com.bririria.kiko.lua.LuaSyntaxError
import com.bririria.kiko.lua.NONE
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * The whole console: RAM loaded from the cart's ROM, graphics, audio, input, the interpreter and
 * the frame loop. A host provides a [ConsoleHost] (persistence + an optional cart loader), calls
 * [step] on its own timer, and [render]s into whatever it has; the engine renders nothing itself.
 *
 * The cart runs as a coroutine on the interpreter's scheduler: `flip()` suspends it until the next
 * [step], and a script that runs past its frame's time is suspended by the frame hook.
 */
class FantasyConsole(
    cart: Cart,
    val host: ConsoleHost,
) {
    /** The running cartridge. Changes when a game loads another one or goes back. */
    var cart: Cart = cart
        private set

    // The machine's state.
    internal val ram = Ram()
    internal val graphics = Graphics(ram)
    internal val audio = Audio(ram)
    internal val input = Input(ram)
    internal val printer = Printer(ram, graphics, audio)
    internal val menu = PauseMenu()

    /** The parameter the current cartridge was launched with ("" if none). */
    internal var runParam: String = ""
        private set

    /** A cartridge left by a load with a breadcrumb, with its label and launch parameter, so [goBack] can return to it. */
    private class Breadcrumb(
        val cart: Cart,
        val label: String,
        val param: String,
    )

    private val breadcrumbs = ArrayList<Breadcrumb>()

    /** The label of the most recent breadcrumb, or null when there is none. */
    internal val breadcrumbLabel: String? get() = breadcrumbs.lastOrNull()?.label

    private val otherCarts = HashMap<String, Cart?>()

    /** Set by [step] at the start of each frame; the frame hook yields once the frame's time is up. */
    private var frameStart = TimeSource.Monotonic.markNow()

    internal var interp = Interpreter() // rebuilt on every boot so state can't leak
        private set

    var state: State = State.RUNNING
        private set

    /** The runtime error text when [state] is [State.ERROR]. */
    var error: String? = null
        private set

    var fps = 30
        internal set
    private var frameCount = 0L
    internal var timeBits = 0 // 16.16 fixed point, advanced by 1/fps each frame
        private set

    /** The first [audioSamples] entries hold the latest frame's mix, at 22050 samples per second. */
    val audioBuffer = FloatArray(736)

    /**
     * Carry for the audio frame: 22050/fps need not divide evenly, so the remainder is carried over
     * to give exactly 22050 samples per second.
     */
    private var audioRemainder = 0

    var audioSamples = 0
        private set

    private var chunk: Closure? = null
    private var started = false
    private var frameWaiter: Continuation<Unit>? = null
    private var restartRequested = false
    internal var cartDataId: String? = null
    internal var cartDataDirty = false
    private var pauseRequested = false

    // Re-entrancy guards: while set, the frame hook doesn't yield, since a draw or a callback
    // suspended halfway couldn't be resumed cleanly.
    private var inCallback = false
    private var inDraw = false

    init {
        boot()
    }

    private fun boot() {
        // Wipe the whole RAM, then copy the cartridge ROM over its first 0x4300 bytes, so a restart
        // doesn't inherit the previous game's state.
        ram.bytes.fill(0)
        // Assumes the ROM holds at least 0x4300 bytes; copyInto throws otherwise.
        cart.rom.copyInto(ram.bytes, 0, 0, 0x4300)
        graphics.reset()
        // A fresh interpreter per boot means globals and coroutines from the previous run are
        // dropped with the old one.
        interp = Interpreter()
        interp.memory = ram // the interpreter's memory access goes through the console's RAM
        // host-side loops re-check the host's memory budget through this hook
        interp.memoryHook = ::checkMemory
        interp.frameHook = {
            checkMemory()
            // Past the frame's time, yield until the next frame — but never mid-draw or
            // mid-callback.
            if (!inDraw && !inCallback && frameStart.elapsedNow() > 1.toDuration(DurationUnit.SECONDS) / fps) waitFrame()
        }
        Api(this, interp).install()

        state = State.RUNNING
        error = null
        started = false
        frameWaiter = null
        restartRequested = false
        cartDataId = null
        cartDataDirty = false
        timeBits = 0
        fps = 30
        menu.close()
        menu.items.fill(null)
        pauseRequested = false
        chunk =
            try {
                interp.load(BUILTIN_LOCALS + cart.code + MAIN_LOOP)
            } catch (e: LuaSyntaxError) {
                fail(e.message ?: "syntax error")
                null
            }
    }

    /** Throws a Lua "out of memory" error when the host reports that memory is low. */
    private fun checkMemory() {
        if (host.memoryLow()) throw LuaError("out of memory")
    }

    /**
     * Run the game forward by one frame. Called once per host frame.
     */
    fun step() {
        if (state != State.RUNNING) return
        frameStart = TimeSource.Monotonic.markNow()
        input.beginFrame()

        if (stepMenu()) {
            // The menu holds the game; no audio plays underneath it.
            audioSamples = 0
            return
        }

        // Read before started is set: on the first frame no waiter exists yet, and later frames
        // resume whichever continuation flip() or the frame hook left.
        val waiter = frameWaiter
        if (!started) {
            started = true
            // Chunk is null after a syntax error; fail() has already left state at ERROR, so the
            // early return above fires on later frames anyway.
            val body = chunk ?: return
            // The whole cart runs as one coroutine on the interpreter's scheduler; ended() sees
            // its result or the exception that unwound it (stop, run, load, abort, error).
            interp.scheduler.post { suspend { mainLoop(body) }.startCoroutine(Continuation(EmptyCoroutineContext) { ended(it) }) }
        } else if (waiter != null) {
            frameWaiter = null
            interp.scheduler.post { waiter.resumeWith(Result.success(Unit)) }
        } else {
            // nothing is waiting for a frame
            return
        }
        interp.scheduler.run()
        frameCount++
        timeBits += 65536 / fps // what t()/time() report
        mixAudio()
        flushCartData()
        // A restart is only recorded while the coroutine unwinds; rebooting here, outside the
        // scheduler, replaces the interpreter only after its run has returned.
        if (restartRequested) boot()
    }

    /**
     * The pause menu: the pause button (or a [requestPause]) opens it, it then owns all input while
     * open, and a [PauseMenu.Action.Call] runs its callback synchronously. The menu stays open only
     * if the callback returns true.
     *
     * @return true while the menu is up and owns the frame.
     */
    private fun stepMenu(): Boolean {
        if (!menu.isOpen) {
            val pausePressed = input.btnp(6, 0, fps) || input.btnp(6, 1, fps)
            if (!pausePressed && !pauseRequested) return false
            pauseRequested = false
            // a nonzero 0x5F30 suppresses one press of the pause button
            if (ram[0x5F30] != 0 && pausePressed) {
                ram[0x5F30] = 0
                return false
            }
            menu.open()
            return true
        }
        when (val action = menu.step(input, fps)) {
            PauseMenu.Action.None -> {}
            PauseMenu.Action.Resume -> menu.close()
            PauseMenu.Action.Reset -> {
                menu.close()
                // Rebooting from the menu also resets state, so the next step() starts the fresh
                // cart.
                boot()
            }
            is PauseMenu.Action.Call -> {
                // the callback runs synchronously; returning true keeps the menu open
                val kept = callNow(action.callback, listOf(Fix.fromInt(action.buttons)))?.firstOrNull()
                if (kept != true) menu.close()
            }
        }
        return true
    }

    /**
     * Run a one-shot engine callback synchronously and return its results, or null if it failed.
     * While it runs, [inCallback] keeps [waitFrame] from suspending it.
     */
    private fun callNow(
        fn: LuaFunction,
        args: List<Any>,
    ): List<Any?>? {
        var result: List<Any?>? = null
        // Set before the post so the frame hook and waitFrame() never suspend this call; it must
        // finish inside this scheduler run.
        inCallback = true
        interp.scheduler.post {
            suspend { fn.call(interp, args) }.startCoroutine(
                Continuation(EmptyCoroutineContext) { r ->
                    result = r.getOrNull()
                    // A normal return is not routed to ended(), so a successful callback never
                    // marks the game FINISHED.
                    r.exceptionOrNull()?.let { ended(Result.failure(it)) }
                },
            )
        }
        interp.scheduler.run()
        inCallback = false
        if (restartRequested) boot() // the callback asked for a restart
        return result
    }

    /** External pause request (the host's pause button): the menu opens on the next frame. */
    internal fun requestPause() {
        pauseRequested = true
    }

    /**
     * Fraction of the frame's time spent since the frame started, capped at 2.
     */
    internal fun cpuLoad(): Double = (frameStart.elapsedNow().inWholeMicroseconds / (1_000_000.0 / fps)).coerceAtMost(2.0)

    /** The host's pointer, already mapped into the game's 128×128 screen, and its button mask. */
    fun setPointer(
        x: Int,
        y: Int,
        buttons: Int,
    ) = input.setPointer(x, y, buttons)

    /** Wheel steps from the host. */
    fun scroll(steps: Int) = input.scroll(steps)

    /**
     * Text typed on the host keyboard.
     */
    fun type(text: String) = input.type(text)

    /**
     * Halt the running game — the host calls this to cut a runaway loop short. The interpreter
     * stops the game at its next check of the flag.
     */
    fun abort() {
        interp.abortRequested = true
    }

    /** Set all button bits for a player (0 = P0, 1 = P1). */
    fun setButtons(
        player: Int,
        mask: Int,
    ) = input.setButtons(player, mask)

    val isPaused: Boolean get() = menu.isOpen

    /** Render the 128×128 frame into [out] as ARGB ints. Hosts copy this into their own bitmap. */
    fun render(out: IntArray) {
        graphics.render(out)
        if (menu.isOpen) menu.draw(out) // the menu overlay, drawn over the game
    }

    /** Runs the cart's chunk: the builtin locals, the cart's code, then the _init/_update/_draw loop. */
    private suspend fun mainLoop(body: Closure) {
        body.call(interp, NONE)
    }

    /**
     * Run `_draw` with [inDraw] set, so the frame hook doesn't yield in the middle of it.
     */
    internal suspend fun runDraw(draw: Any?) {
        inDraw = true
        try {
            interp.call(draw, NONE)
        } finally {
            inDraw = false
        }
    }

    internal suspend fun waitFrame() {
        // Mid-callback, a suspension couldn't be resumed; keep running and let the frame overrun.
        if (inCallback) return
        // The continuation is resumed by the next step() running on the scheduler, never from
        // here.
        suspendCoroutine<Unit> { frameWaiter = it }
    }

    /** Wait `n` frames. */
    internal suspend fun waitFrames(n: Int) {
        repeat(n) { waitFrame() }
    }

    private fun ended(result: Result<Any?>) {
        when (val e = result.exceptionOrNull()) {
            null -> state = State.FINISHED
            is RestartRequest -> restartRequested = true // boot() once back out of the scheduler
            is StopRequest -> state = State.STOPPED
            is LoadRequest -> switchTo(e)
            // the host's abort: stop cleanly, with no error
            is LuaAbort -> state = State.STOPPED
            is LuaError -> fail("runtime error ${e.luaMessage}", e.trace)
            // a native stack overflow from deep recursion
            else -> if (e::class.simpleName == "StackOverflowError") fail("runtime error: stack overflow") else fail("internal error: $e")
        }
    }

    private fun fail(
        message: String,
        trace: List<String> = emptyList(),
    ) {
        state = State.ERROR
        // Only the first message goes on screen; the trace is kept in error for the host.
        error = if (trace.isEmpty()) message else message + trace.joinToString("") { "\n  in $it" }
        // wipe the draw state and show the message in a black box at the bottom of the screen,
        // 31 characters per row and at most 6 rows
        graphics.reset()
        // Six rows of 6 pixels put the top at 91, and the black box starts two pixels above that.
        val lines = message.chunked(31).take(6)
        val top = 127 - lines.size * 6
        graphics.rect(0, top - 2, 127, 127, 0, filled = true)
        lines.forEachIndexed { i, line -> printer.printNow(line, 1, top + i * 6, 8) }
    }

    /** Mix this frame's audio into [audioBuffer]. */
    private fun mixAudio() {
        // Example at 30 fps: 22050/30 is exactly 735 with no carry; at 60 fps each frame gets 367
        // samples with 30 carried, and every second frame gets 368.
        val exact = 22050 + audioRemainder
        // At most 735 at 30 fps, within the 736-entry audioBuffer; fewer than about 30 fps would
        // overflow it.
        audioSamples = exact / fps
        audioRemainder = exact % fps
        audio.render(audioBuffer, 0, audioSamples)
    }

    // Saves the cart data (64 values from 0x5E00) when it has changed.
    private fun flushCartData() {
        if (!cartDataDirty) return
        // An unset id keeps the dirty flag, so writes are flushed once an id is set.
        val id = cartDataId ?: return
        cartDataDirty = false
        // Each value is read as 4 bytes, so 64 values span 0x5E00..0x5EFF.
        host.saveCartData(id, IntArray(64) { ram.peek4(0x5E00 + it * 4) })
    }

    /** run(param): remember the parameter and restart the cart. */
    internal fun requestRestart(param: String?): Nothing {
        if (param != null) runParam = param
        // Throwing unwinds the whole cart stack to ended(); runParam is kept when param is null.
        throw RestartRequest()
    }

    /**
     * stop(msg): print the message at the cursor (0x5F26, 0x5F27) in the draw colour (0x5F25),
     * then stop the game.
     */
    internal fun requestStop(message: String?): Nothing {
        if (message != null) printer.printNow(message, ram[0x5F26], ram[0x5F27], ram[0x5F25])
        throw StopRequest()
    }

    /**
     * load(name, breadcrumb, param): switch the running cartridge. [ended] resolves the new cart
     * through the host and reboots the console.
     */
    internal fun requestLoad(
        name: String,
        breadcrumb: String?,
        param: String?,
    ): Nothing = throw LoadRequest(name, breadcrumb, param)

    /** Return to the most recent breadcrumb's cartridge with the parameter it was launched with; does nothing if there is none. */
    internal fun goBack() {
        // With no breadcrumb this returns normally and the game keeps running.
        val back = breadcrumbs.removeLastOrNull() ?: return
        cart = back.cart
        runParam = back.param
        // The restart reboots into the restored cart, since boot() reads cart.
        throw RestartRequest()
    }

    private fun switchTo(req: LoadRequest) {
        val next = otherCart(req.name)
        if (next == null) {
            fail("this game continues in another cartridge (${req.name}), which can't be loaded here")
            return
        }
        // A one-character label is ignored, the same as none.
        if (req.breadcrumb != null && req.breadcrumb.length > 1) {
            // The label and parameter saved are those of the cart being left, for goBack().
            breadcrumbs += Breadcrumb(cart, req.breadcrumb, runParam)
        }
        cart = next
        runParam = req.param ?: ""
        restartRequested = true
    }

    /** Loads another cartridge by name through the host, caching the result; null if the host has none or it can't be parsed. */
    internal fun otherCart(name: String): Cart? =
        otherCarts.getOrPut(name) {
            try {
                host.loadCart(name)?.let { CartLoader.load(it) }
            } catch (e: CartFormatException) {
                null
            }
        }

    enum class State { RUNNING, FINISHED, STOPPED, ERROR }

    /** Thrown to unwind a cartridge `stop()`: the game is stopped without an error. */
    private class StopRequest : Exception("stop")

    /** Thrown to unwind a restart: the console reboots the cart. */
    private class RestartRequest : Exception("run")

    /** Thrown by load(): the running cartridge is swapped for the named one (param null → ""). */
    private class LoadRequest(
        val name: String,
        val breadcrumb: String?,
        val param: String?,
    ) : Exception("load $name")

    companion object {
        // copies the builtins into locals of the cart's chunk ("local time,sub,...=time,sub,...")
        private val BUILTIN_LOCALS: String

        init {
            val names = listOf(
                "time", "sub", "chr", "ord", "tostr", "tonum", "add", "del", "deli", "clip",
                "color", "pal", "palt", "fillp", "pget", "pset", "sget", "sset", "fget", "fset",
                "circ", "circfill", "rect", "rectfill", "oval", "ovalfill", "line",
                "spr", "sspr", "mget", "mset", "tline",
                "peek", "poke", "peek2", "poke2", "peek4", "poke4", "memcpy", "memset",
                "max", "min", "mid", "flr", "ceil", "cos", "sin", "atan2", "srand",
                "band", "bor", "bxor", "bnot", "shl", "shr", "lshr", "rotl", "rotr",
            )
            // Example: "local time,sub=time,sub " for two names; the trailing space separates it
            // from the cart's code on the same line.
            BUILTIN_LOCALS = "local " + names.joinToString(",") + "=" + names.joinToString(",") + " "
        }

        /**
         * Each pass calls the update then the draw, then flips: one game frame per console step()
         * when the cart keeps within its time.
         */
        private const val MAIN_LOOP = """
if (_init) _init()
if _update or _update60 or _draw then while true do
if _update60 then __fc_fps(60) _update60() elseif _update then __fc_fps(30) _update() end
if (_draw) __fc_draw(_draw)
__fc_flip() end end"""
    }
}
