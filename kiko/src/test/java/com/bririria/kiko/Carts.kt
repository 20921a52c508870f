package com.bririria.kiko

import com.bririria.kiko.cart.CartLoader
import com.bririria.kiko.runtime.ConsoleHost
import com.bririria.kiko.runtime.FantasyConsole
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/** A host that records what the console hands it; [carts] are text carts that `load` can reach. */
class TestHost(private val carts: Map<String, String> = emptyMap()) : ConsoleHost {
    val logs = ArrayList<String>()
    val saves = HashMap<String, IntArray>()
    /**
     * Counts every call, even one that writes the same values again.
     */
    var saveCalls = 0

    override fun log(message: String) {
        logs += message
    }

    override fun loadCartData(id: String): IntArray? = saves[id]

    override fun saveCartData(id: String, values: IntArray) {
        saveCalls++
        saves[id] = values
    }

    /**
     * Carts are kept as Lua text and wrapped into text-cart form on request; an unknown name gives
     * null.
     */
    override fun loadCart(name: String): ByteArray? = carts[name]?.let { textCart(it).encodeToByteArray() }
}

/**
 * The __lua__ header line, then the code, then any data sections exactly as given.
 */
fun textCart(lua: String, data: String = ""): String = "__lua__\n$lua\n$data"

fun boot(lua: String, data: String = "", host: TestHost = TestHost()): FantasyConsole =
    FantasyConsole(CartLoader.load(textCart(lua, data).encodeToByteArray()), host)

/** Runs [lua] as a cart for [frames] frames: what it logged, space-separated, or its error. */
fun run(lua: String, frames: Int = 1, data: String = ""): String {
    val host = TestHost()
    val console = boot(lua, data, host)
    repeat(frames) { console.step() }
    // An error takes the place of the logs, so a failing cart's output is never mixed with its
    // messages.
    return console.error ?: host.logs.joinToString(" ")
}

/** The rendered 128x128 frame. */
fun FantasyConsole.frame(): IntArray = IntArray(16384).also { render(it) }

/** Runs a suspending call that does not suspend, and returns its result. */
fun <T> now(block: suspend () -> T): T {
    var result: Result<T>? = null
    // The continuation runs at once only if the block never suspends; otherwise result stays null
    // and the !! below throws.
    block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
    return result!!.getOrThrow()
}

/** Lua that logs all its arguments on one line, kept on the cart's first line so line numbers hold. */
const val SHOW = "function show(...) local s = tostr((...)) for i = 2, select('#', ...) do s ..= ' ' .. tostr((select(i, ...))) end log(s) end "
