package com.bririria.kiko.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririria.kiko.player.KikoPlayer

/**
 * One player's button sources (on-screen pad + action buttons + hardware keys),
 * combined into the one button mask and sent to the player on every update.
 */
class KikoInput internal constructor(
    internal val player: KikoPlayer,
    private val playerIndex: Int,
) {
    /**
     * Each source is kept apart so releasing a key cannot clear a button still held on the pad or
     * action row.
     */
    internal var pad = 0
        set(value) { field = value; send() }
    internal var actions = 0
        set(value) { field = value; send() }
    internal var keys = 0
        set(value) { field = value; send() }

    /**
     * Every setter write resends the full OR of all three sources, even when the value is
     * unchanged.
     */
    private fun send() = player.setButtons(pad or actions or keys, playerIndex)
}

/** A [KikoInput] remembered per [player] and [playerIndex]. */
@Composable
fun rememberKikoInput(player: KikoPlayer, playerIndex: Int = 0): KikoInput =
    remember(player, playerIndex) { KikoInput(player, playerIndex) }
