package com.bririria.kiko.compose

import androidx.compose.runtime.Immutable

/**
 * User-facing strings for the arbitrary-cart player UI. **English defaults, so a library user
 * needs nothing** to get a working screen; pass a translated instance to localize.
 */
@Immutable
class KikoLabels(
    val loading: String = "Loading the game…",
    val noCart: String = "The game could not be loaded.",
    val notACart: String = "This is not a game cartridge.",
    val gameEnded: String = "The game ended.",
    val gameError: String = "The game stopped with an error.",
    val directionPad: String = "Direction pad",
    val actionButtons: String = "O button, X button",
) {
    companion object {
        /**
         * One shared instance, so callers needing English defaults do not allocate a new set of
         * strings each time.
         */
        val Default = KikoLabels()
    }
}
