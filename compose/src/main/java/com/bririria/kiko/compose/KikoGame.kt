/*
 * Wraps a KikoPlayer in a complete game view: it ties the player's resume and pause to the host
 * lifecycle or to composition, keeps key focus on a root Box, and routes back presses through the
 * pause menu before exiting. A single input object from rememberKikoInput feeds both the key
 * handler and the touch controls. BoxWithConstraints picks a layout: the screen alone, the screen
 * between the controls when the view is wider than tall, or the screen above a row of controls
 * otherwise. KikoStatus is drawn last, over everything else.
 */
package com.bririria.kiko.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.bririria.kiko.player.KikoPlayer

/**
 * Full game chrome around the screen: D-pad, action buttons, and ambient status overlays.
 */
@Composable
fun KikoGame(
    player: KikoPlayer,
    modifier: Modifier = Modifier,
    labels: KikoLabels = KikoLabels.Default,
    showTouchControls: Boolean = true,
    pauseInBackground: Boolean = true,
    requestFocus: Boolean = true,
    onExit: (() -> Unit)? = null,
) {
    // With pauseInBackground, the player resumes on each lifecycle start and pauses on stop or
    // disposal. Otherwise it runs for as long as this stays in composition. Both effects are keyed
    // on player, so a new player resumes and the old one gets paused.
    if (pauseInBackground) {
        LifecycleStartEffect(player) {
            player.resume()
            onStopOrDispose { player.pause() }
        }
    } else {
        DisposableEffect(player) {
            player.resume()
            onDispose { player.pause() }
        }
    }

    // Key handling and both touch controls share this one input, so they all drive the same state.
    val input = rememberKikoInput(player)

    // Remembered so the same requester survives recomposition and still matches the focusRequester
    // modifier below.
    val rootFocusRequester = remember { FocusRequester() }
    if (requestFocus) {
        LaunchedEffect(player) {
            // Take key focus once for each player
            rootFocusRequester.requestFocus()
        }
    }

    // rememberUpdatedState lets back call the latest onExit without being rebuilt when a caller
    // passes a new lambda on every recomposition.
    val currentOnExit = rememberUpdatedState(onExit)
    val back = remember(player, currentOnExit) {
        {
            // Back opens the pause menu first. Only when openPauseMenu returns false does it call
            // onExit, or tapPause when no onExit was given.
            val openedMenu = player.openPauseMenu()
            if (!openedMenu) {
                currentOnExit.value.let { exit ->
                    if (exit != null) exit() else player.tapPause()
                }
            }
        }
    }

    // focusRequester comes before focusable in the chain, so requestFocus targets this Box's focus
    // node, and kikoKeys receives key events while the Box holds focus.
    Box(
        modifier = modifier
            .background(Color.Black)
            .focusRequester(rootFocusRequester)
            .pointerInput(rootFocusRequester) {
                awaitEachGesture {
                    // requireUnconsumed = false means a tap that a child control already consumed
                    // still pulls key focus back to the root.
                    awaitFirstDown(requireUnconsumed = false)
                    rootFocusRequester.requestFocus()
                }
            }
            .kikoKeys(input, back)
            .focusable(),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val wideLayout = maxWidth > maxHeight
            // Example: a 360×800 dp portrait view gives min 360, clamped to 200. That yields
            // sideControlSize 160 and portraitControlSize min(160, (360−48−8)/2 = 152) = 152.
            val padSize = minOf(maxWidth, maxHeight).value.coerceIn(120f, 200f).dp
            val sideControlScale = if (wideLayout) 0.9f else 0.8f
            val sideControlSize = padSize * sideControlScale
            // In portrait, this caps each control so that two of them, the side padding and an 8
            // dp margin all fit across the width.
            val portraitControlSize = minOf(
                sideControlSize,
                (maxWidth - SIDE_GAP * 2 - 8.dp) / 2,
            )

            if (!showTouchControls) {
                KikoScreen(player, Modifier.fillMaxSize())
            } else if (wideLayout) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    KikoDirectionPad(
                        input = input,
                        modifier = Modifier.size(sideControlSize),
                        description = labels.directionPad,
                    )
                    // The weighted screen takes the width left between the controls.
                    // matchHeightConstraintsFirst sizes the square from the height first.
                    KikoScreen(
                        player,
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f, matchHeightConstraintsFirst = true),
                    )
                    KikoActionButtons(
                        input = input,
                        modifier = Modifier.size(sideControlSize),
                        description = labels.actionButtons,
                    )
                }
            } else {
                // Continuing the example: 800−48−152−24 = 576, so the budget is min(360, 576) =
                // 360. The coerce keeps very short views from giving a negative size.
                val screenBudget = minOf(maxWidth, maxHeight - TOP_GAP - portraitControlSize - BOTTOM_GAP).coerceAtLeast(0.dp)
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(TOP_GAP))
                    KikoScreen(player, Modifier.size(screenBudget))
                    // The weighted spacer pushes the control row down toward the bottom gap.
                    Spacer(Modifier.weight(1f))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = SIDE_GAP),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        KikoDirectionPad(
                            input = input,
                            modifier = Modifier.size(portraitControlSize),
                            description = labels.directionPad,
                        )
                        KikoActionButtons(
                            input = input,
                            modifier = Modifier.size(portraitControlSize),
                            description = labels.actionButtons,
                        )
                    }
                    Spacer(Modifier.height(BOTTOM_GAP))
                }
            }
        }

        KikoStatus(player, Modifier.fillMaxSize(), labels = labels)
    }
}

/**
 * These gaps shape only the portrait layout. SIDE_GAP also enters the width cap on
 * portraitControlSize.
 */
private val TOP_GAP = 48.dp
private val BOTTOM_GAP = 24.dp
private val SIDE_GAP = 24.dp
