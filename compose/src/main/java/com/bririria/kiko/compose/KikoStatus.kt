/*
 * Shows an overlay that follows the player's status flow: KikoStatus collects the status, and
 * StatusText picks a layout for each case, using the labels for every message. The Spinner turns
 * its arc through an infinite transition. The angle is read only while drawing, so the animation
 * redraws the canvas without recomposing.
 */
package com.bririria.kiko.compose

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.progressSemantics
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bririria.kiko.player.KikoPlayer

private val HintColor = Color.White.copy(alpha = 0.7f)

/**
 * Status overlay for a [KikoPlayer]: a spinner while loading and a hint when
 * loading failed or the game stopped. Shows nothing while playing.
 */
@Composable
fun KikoStatus(
    player: KikoPlayer,
    modifier: Modifier = Modifier,
    labels: KikoLabels = KikoLabels.Default,
) {
    // Each new value from the status flow recomposes this overlay with the matching layout.
    val status by player.status.collectAsState()

    Box(modifier) {
        StatusText(status, labels)
    }
}

@Composable
private fun StatusText(status: KikoPlayer.Status, labels: KikoLabels) {
    when (status) {
        // While loading, the spinner sits centred above the loading label.
        KikoPlayer.Status.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Spinner()
                Hint(labels.loading, Modifier.padding(16.dp))
            }
        }

        is KikoPlayer.Status.Failed -> Box(Modifier.fillMaxSize(), Alignment.Center) {
            // Only the NOT_A_CART reason gets its own message. Any other failure reason falls back
            // to noCart.
            Hint(
                if (status.reason == KikoPlayer.Reason.NOT_A_CART) labels.notACart else labels.noCart,
                Modifier.padding(32.dp),
            )
        }

        is KikoPlayer.Status.Stopped -> Box(Modifier.fillMaxSize(), Alignment.TopCenter) {
            // A null error means the game ended normally. Any non-null error shows the error label
            // instead.
            val message = if (status.error == null) labels.gameEnded else labels.gameError
            Hint(message, Modifier.padding(16.dp))
        }

        // While playing, the box is left empty, so nothing covers the game.
        KikoPlayer.Status.Playing -> Unit
    }
}

@Composable
private fun Hint(text: String, modifier: Modifier) {
    BasicText(
        text,
        modifier,
        style = TextStyle(color = HintColor, fontSize = 13.sp, textAlign = TextAlign.Center),
    )
}

@Composable
private fun Spinner() {
    val transition = rememberInfiniteTransition()
    // Runs from 0 to 360 degrees linearly over 1000 ms and then restarts, giving one full turn per
    // second.
    val angle = transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
    )
    // The lambda is keyed on the angle State object and reads angle.value only during drawing.
    // Each frame therefore redraws the canvas without rebuilding the lambda or recomposing.
    val draw: DrawScope.() -> Unit = remember(angle) {
        {
            // The arc is inset by half the stroke width so the stroke stays inside the canvas. For
            // a 40dp canvas and a 4dp stroke, the arc box is 36dp wide and starts at 2dp.
            val stroke = 4.dp.toPx()
            drawArc(
                color = Color.White,
                startAngle = angle.value,
                sweepAngle = 270f,
                useCenter = false,
                topLeft = Offset(stroke / 2, stroke / 2),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
    }
    // progressSemantics exposes the spinner to accessibility services as indeterminate progress.
    Canvas(Modifier.size(40.dp).progressSemantics(), onDraw = draw)
}
