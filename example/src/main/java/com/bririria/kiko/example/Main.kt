package com.bririria.kiko.example

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.bririria.kiko.compose.KikoGame
import com.bririria.kiko.player.KikoPlayer
import com.bririria.kiko.player.KikoPlayerHost
import java.io.File
import kotlin.system.exitProcess

/** Plays the cart file named on the command line in a desktop window. */
fun main(args: Array<String>) {
    // Exactly one argument is accepted; no argument or several print the usage and exit with
    // status 2.
    val cartFile = File(args.singleOrNull() ?: run {
        System.err.println("usage: kiko-example <cart file>")
        exitProcess(2)
    })
    val player = KikoPlayer(
        source = { cartFile.readBytes() },
        host = object : KikoPlayerHost {
            // Cart logs go to standard error, alongside the usage message.
            override fun log(message: String) = System.err.println(message)

            // Carts that a game loads by name are read from the folder of the first one.
            override fun loadCart(name: String): ByteArray? =
                File(cartFile.absoluteFile.parentFile, name).takeIf { it.isFile }?.readBytes()
        },
    )
    application {
        // Closing the window and the game's own exit share this path, so the player is always
        // closed before the application exits.
        val close = {
            player.close()
            exitApplication()
        }
        Window(onCloseRequest = close, title = cartFile.name) {
            KikoGame(player, Modifier.fillMaxSize(), onExit = close)
        }
    }
}
