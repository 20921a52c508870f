package com.bririria.kiko.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.bririria.kiko.player.KikoPlayer

import kotlin.math.floor

/**
 * Renders a [KikoPlayer] and feeds pointer/scroll input back into it.
 *
 * The player's output is a 128x128 [IntArray]; this draws it scaled to fit the
 * available space with nearest-neighbour filtering, centred and integer-scaled
 * where possible so pixels stay crisp.
 */
@Composable
fun KikoScreen(
    player: KikoPlayer,
    modifier: Modifier = Modifier,
) {
    // Redraw when the player reports a new frame.
    val frameNumber by player.frameNumber.collectAsState()
    // Allocated once and reused for every frame so drawing does not allocate.
    val pixels = remember { IntArray(128 * 128) }
    val bitmap = remember { newScreenBitmap() }

    Canvas(
        modifier =
            modifier
                .fillMaxSize()
                .pointerInput(player) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Events without a change carry no position, so they are skipped.
                            val change = event.changes.firstOrNull() ?: continue
                            if (event.type == PointerEventType.Scroll) {
                                val dy = change.scrollDelta.y
                                // Only the scroll direction is passed on, one step per event;
                                // scrolling up maps to 1 and down to -1, and a zero delta sends
                                // nothing.
                                if (dy != 0f) player.scroll(if (dy < 0f) 1 else -1)
                                continue
                            }
                            // Map to the 128x128 device grid (see screenRect()), clamped.
                            val (left, top, fit) = screenRect(size.width.toFloat(), size.height.toFloat())
                            // Subtracting the centring offset and scaling by 128/side turns canvas
                            // pixels into device pixels; with side 256 at left 10, x=138 maps to
                            // 64. Points in the letterbox bars clamp to the nearest edge.
                            val x = (((change.position.x - left) * 128) / fit).toInt().coerceIn(0, 127)
                            val y = (((change.position.y - top) * 128) / fit).toInt().coerceIn(0, 127)

                            // Mouse buttons map to bits 1, 2 and 4 so several can be held at once.
                            val buttons = if (change.type == PointerType.Mouse) {
                                (if (event.buttons.isPrimaryPressed) 1 else 0) or
                                    (if (event.buttons.isSecondaryPressed) 2 else 0) or
                                    (if (event.buttons.isTertiaryPressed) 4 else 0)
                            } else {
                                // Touch and pen act as the primary button while pressed.
                                if (change.pressed) 1 else 0
                            }
                            player.setPointer(x, y, buttons)
                        }
                    }
                },
    ) {
        // Nothing is drawn until at least one frame exists and the copy reports a frame; otherwise
        // the buffer would still be all zeros.
        if (frameNumber != 0L && player.copyFrame(pixels) != 0L) {
            val image = bitmap.update(pixels)
            val (left, top, fit) = screenRect(size.width, size.height)
            drawImage(
                image = image,
                srcOffset = IntOffset.Zero,
                srcSize = IntSize(128, 128),
                dstOffset = IntOffset(left.toInt(), top.toInt()),
                dstSize = IntSize(fit.toInt(), fit.toInt()),
                filterQuality = FilterQuality.None,
            )
        }
    }
}

/**
 * The on-screen rect (left, top, side) for a Canvas of [width] x [height].
 * Fits the square 128x128 device area to the available space; once there is
 * room for at least twice the native size, the side snaps down to a multiple of 128.
 */
internal fun screenRect(
    width: Float,
    height: Float,
): Triple<Float, Float, Float> {
    // The device area is square, so the shorter canvas side limits it; a 400x300 canvas gives 300.
    val fit = minOf(width, height)
    val side =
        if (fit >= 256f) {
            // Rounds down to a whole multiple of 128 so each device pixel covers an equal number
            // of screen pixels: 300 becomes 256, a scale of 2.
            floor(fit / 128) * 128
        } else {
            fit
        }
    // Spare space is split evenly on both sides, so 400x300 with side 256 gives left 72 and top
    // 22.
    return Triple((width - side) / 2f, (height - side) / 2f, side)
}
