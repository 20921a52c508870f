package com.bririria.kiko.compose

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs

private val ControlColor = Color.White.copy(alpha = 0.22f)
private val PressedColor = Color.White.copy(alpha = 0.55f)

/**
 * A 3x3 d-pad. Dragging steers [KikoInput.pad]: up/down/left/right are the four arms, the diagonals
 * fall out of holding two at once. Releasing returns to neutral.
 *
 * [modifier] should give the pad a square canvas so the cross is not clipped.
 */
@Composable
fun KikoDirectionPad(
    input: KikoInput,
    modifier: Modifier = Modifier,
    description: String = KikoLabels.Default.directionPad,
) {
    val haptics = LocalHapticFeedback.current
    // Remembered on input and haptics so the same lambda instance is passed down while they stay
    // the same.
    val set = remember(input, haptics) {
        { pad: Int ->
            if (pad != input.pad && pad != 0) haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
            input.pad = pad
        }
    }
    DirectionPad(onChange = set, description = description, modifier = modifier)
}

/**
 * Two round buttons: O on the lower-left and X on the upper-right, setting [KikoInput.actions].
 * Multi-touch: hold both for the chord.
 */
@Composable
fun KikoActionButtons(
    input: KikoInput,
    modifier: Modifier = Modifier,
    description: String = KikoLabels.Default.actionButtons,
) {
    val haptics = LocalHapticFeedback.current
    val set = remember(input, haptics) {
        { held: Int ->
            if (held and input.actions.inv() != 0) haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
            input.actions = held
        }
    }
    ActionButtons(onChange = set, description = description, modifier = modifier)
}

/** The d-pad drawn from explicit [onChange], independent of [KikoInput]. */
@Composable
fun DirectionPad(
    onChange: (Int) -> Unit,
    description: String,
    modifier: Modifier,
) {
    var bits by remember { mutableIntStateOf(0) }
    // The pointer loop is keyed on Unit and never restarts, so it reads the latest onChange
    // through this state and not the one it first captured.
    val setCurrent by rememberUpdatedState(onChange)
    Canvas(
        modifier = modifier
            .claimSystemGestures()
            .semantics { contentDescription = description }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // The bits are rebuilt from every pointer still down on each event, so
                        // lifting one finger drops only its own arms, and lifting all of them
                        // returns the pad to 0.
                        var next = 0
                        for (change in event.changes) {
                            if (change.pressed) {
                                next = next or directionOf(change.position, size)
                                // Consuming stops the parents' gestures, such as scrolling, from
                                // also reacting to a steer.
                                change.consume()
                            }
                        }
                        // Only real changes are reported, so the caller sees each edge once and
                        // not a call on every move.
                        if (next != bits) {
                            bits = next
                            setCurrent(next)
                        }
                    }
                }
            },
    ) {
        // Assumes a square canvas. The arm comes from the width alone, while the vertical bar
        // spans the full height.
        val arm = size.width / 3f
        val rounding = CornerRadius(arm / 4, arm / 4)
        // The whole cross, drawn first so the lit arm sits on top of it.
        drawRoundRect(ControlColor, topLeft = Offset(0f, arm), size = Size(size.width, arm), cornerRadius = rounding)
        drawRoundRect(ControlColor, topLeft = Offset(arm, 0f), size = Size(arm, size.height), cornerRadius = rounding)
        // Each held arm lights individually, so down+right shows two arms - the diagonal is visible.
        fun lit(bit: Int, topLeft: Offset) {
            if (bits and bit != 0) {
                drawRoundRect(PressedColor, topLeft = topLeft, size = Size(arm, arm), cornerRadius = rounding)
            }
        }
        // Bits: 1 left, 2 right, 4 up, 8 down.
        lit(1, Offset(0f, arm))
        lit(2, Offset(arm * 2, arm))
        lit(4, Offset(arm, 0f))
        lit(8, Offset(arm, arm * 2))
    }
}

/** Which way out of the centre a point lies, as bits. At a bit per octant on each axis it yields the diagonals. */
private fun directionOf(position: Offset, size: IntSize): Int {
    val dx = position.x - size.width / 2f
    val dy = position.y - size.height / 2f
    // A small dead zone around the centre stays neutral.
    val dead = size.width * 0.1f
    var bits = 0
    // 0.4142 is tan(22.5°), so each axis counts once the point is within 67.5° of it and the two
    // overlap in the 45° diagonal bands. For example, dx=10, dy=5: 10 ≥ 5*0.4142 and 5 ≥
    // 10*0.4142, so left or right combines with up or down.
    if (abs(dx) > dead && abs(dx) >= abs(dy) * 0.4142f) bits = bits or if (dx < 0) 1 else 2
    if (abs(dy) > dead && abs(dy) >= abs(dx) * 0.4142f) bits = bits or if (dy < 0) 4 else 8
    return bits
}

/** The two round buttons drawn from explicit [onChange]. */
@Composable
fun ActionButtons(
    onChange: (Int) -> Unit,
    description: String,
    modifier: Modifier,
) {
    var held by remember { mutableIntStateOf(0) }
    val setCurrent by rememberUpdatedState(onChange)
    Canvas(
        modifier = modifier
            .claimSystemGestures()
            .semantics { contentDescription = description }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        var next = 0
                        for (change in event.changes) {
                            if (change.pressed) {
                                next = next or buttonsAt(change.position, size.width.toFloat())
                                change.consume()
                            }
                        }
                        if (next != held) {
                            held = next
                            setCurrent(next)
                        }
                    }
                }
            },
    ) {
        // The same 0.225 factor as buttonsAt, but taken from minDimension there, so the two agree
        // only on a square canvas.
        val radius = size.minDimension * 0.225f
        // O (bit 16) sits down-left, X (bit 32) up-right.
        drawActionButton(Offset(radius, size.height - radius), radius, isX = false, pressed = held and 16 != 0)
        drawActionButton(Offset(size.width - radius, radius), radius, isX = true, pressed = held and 32 != 0)
    }
}

private fun DrawScope.drawActionButton(center: Offset, radius: Float, isX: Boolean, pressed: Boolean) {
    drawCircle(if (pressed) PressedColor else ControlColor, radius, center)
    val glyph = Color.White
    val s = radius * 0.49f
    val stroke = radius * 0.155f
    if (isX) {
        drawLine(glyph, center - Offset(s, s), center + Offset(s, s), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(glyph, center - Offset(s, -s), center + Offset(s, -s), strokeWidth = stroke, cap = StrokeCap.Round)
    } else {
        drawCircle(glyph, s, center, style = Stroke(width = stroke))
    }
}

/** Which buttons a point lies on, as bits (16 for O, 32 for X). A touch near the seam between them presses both. */
private fun buttonsAt(position: Offset, side: Float): Int {
    val radius = side * 0.225f
    // These centres must match the ones ActionButtons draws. Both use side*0.225 and a square of
    // side width, so a non-square canvas makes hits and drawing drift apart.
    val oCenter = Offset(radius, side - radius)
    val xCenter = Offset(side - radius, radius)
    val toO = (position - oCenter).getDistance()
    val toX = (position - xCenter).getDistance()
    // Near the seam between the two, "reaches for both" beats "reaches almost for one".
    if (abs(toO - toX) < radius * 0.6f && maxOf(toO, toX) < radius * 2.2f) return 16 or 32
    val nearest = minOf(toO, toX)
    // Beyond 1.6 radii from the nearer centre, no button is pressed. Ties at equal distance go to
    // O.
    if (nearest > radius * 1.6f) return 0 // Far from both: not a press.
    return if (toO <= toX) 16 else 32
}
