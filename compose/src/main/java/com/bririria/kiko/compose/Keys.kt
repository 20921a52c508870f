package com.bririria.kiko.compose

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

/** Hardware-keyboard mapping. Losing focus releases all held keys. Escape / Back route to
 *  [onBack] (leave the game) on key-up; both their down and up events are consumed. */
internal fun Modifier.kikoKeys(input: KikoInput, onBack: () -> Unit): Modifier =
    onFocusChanged {
        // Keys held when focus leaves would never get their key-up, so the button would stay
        // pressed; the check skips a redundant send when nothing is held.
        if (!it.hasFocus && input.keys != 0) input.keys = 0
    }.onKeyEvent { event ->
        if (event.key == Key.Escape || event.key == Key.Back) {
            if (event.type == KeyEventType.KeyUp) onBack()
            return@onKeyEvent true
        }
        // Every press (including OS auto-repeat) re-types its char.
        if (event.type == KeyEventType.KeyDown)
            typedText(event)?.let { input.player.type(it) }
        // Typing happens before this lookup, so Enter both types "\r" and sets the start bit,
        // while unmapped printable keys still type but report unconsumed.
        val bit = KEY_BITS[event.key] ?: return@onKeyEvent false
        when (event.type) {
            KeyEventType.KeyDown -> input.keys = input.keys or bit
            // Clearing only this bit keeps other held keys; two keys sharing a bit (Z and C)
            // release together on either key-up.
            KeyEventType.KeyUp -> input.keys = input.keys and bit.inv()
            else -> {}
        }
        true
    }

// Button bits: 1 left, 2 right, 4 up, 8 down, 16 O, 32 X, 64 start.
internal val KEY_BITS = mapOf(
    Key.DirectionLeft to 1, Key.DirectionRight to 2,
    Key.DirectionUp to 4, Key.DirectionDown to 8,
    Key.Z to 16, Key.C to 16, Key.N to 16, Key.ButtonA to 16, Key.ButtonY to 16,
    Key.X to 32, Key.V to 32, Key.M to 32, Key.ButtonB to 32, Key.ButtonX to 32,
    Key.Enter to 64, Key.P to 64, Key.ButtonStart to 64,
)

/** The KIKO key-buffer codes: Enter -> "\r", Backspace -> "\b", printable -> its char,
 *  and all other keys (arrows, Tab, F-keys, …) -> null. */
internal fun typedText(event: KeyEvent): String? = when {
    event.key == Key.Enter -> "\r"
    event.key == Key.Backspace -> "\b"
    // Codes below 32 are control characters with no printable form, and a key with no character
    // reports 0, so both fall through to null.
    event.utf16CodePoint >= 32 -> event.utf16CodePoint.toChar().toString()
    else -> null
}
