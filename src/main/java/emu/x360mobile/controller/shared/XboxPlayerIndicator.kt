/*
 * Draws a square ring of four rounded arc segments, one per player slot, and paints the segment
 * whose index equals assignedSlot in the active color. The button version stacks that ring under a
 * centered logo inside a clickable square. A null slot, or any value outside 0..3, leaves every
 * segment inactive.
 */
package emu.x360mobile.controller.shared

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role

@Composable
fun XboxPlayerIndicator(
    assignedSlot: Int?,
    modifier: Modifier = Modifier,
    activeColor: Color = Color(0xFF66CC33),
    inactiveColor: Color = Color(0xFF59605C),
) {
    Canvas(
        modifier = modifier.aspectRatio(1f),
    ) {
        // Stroke width is 10.5% of the shorter side, so a 100px canvas gets a 10.5px stroke.
        val strokeWidth = size.minDimension * 0.105f
        // The inset of 0.7 strokes (7.35px at 100px) is more than half the stroke, so the stroke's
        // outer edge sits 2.1px inside the canvas.
        val inset = strokeWidth * 0.7f
        val arcTopLeft = Offset(inset, inset)
        val arcSize = Size(
            width = size.width - inset * 2,
            height = size.height - inset * 2,
        )
        val sweep = 72f
        // Compose measures angles clockwise from 3 o'clock, so slots 0–3 cover upper-left
        // (189–261°), upper-right, lower-left and lower-right. Starts 90° apart with 72° sweeps
        // leave 18° gaps, which the round caps partly fill.
        val startAngles = floatArrayOf(189f, 279f, 99f, 9f)

        // One ring segment per player slot; the assigned slot is highlighted.
        startAngles.forEachIndexed { slot, startAngle ->
            drawArc(
                color = if (assignedSlot == slot) activeColor else inactiveColor,
                startAngle = startAngle,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = arcTopLeft,
                size = arcSize,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
            )
        }
    }
}

@Composable
fun XboxPlayerIndicatorButton(
    assignedSlot: Int?,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    logoScale: Float = 0.44230768f,
    activeColor: Color = Color(0xFF66CC33),
    inactiveColor: Color = Color(0xFF59605C),
) {
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clickable(
                role = Role.Button,
                onClickLabel = contentDescription,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        XboxPlayerIndicator(
            assignedSlot = assignedSlot,
            modifier = Modifier.fillMaxSize(),
            activeColor = activeColor,
            inactiveColor = inactiveColor,
        )
        // The logo fills logoScale of the box side, clamped to 0..1; the default is about 0.44.
        Image(
            painter = painterResource(id = R.drawable.x360_splash_logo),
            contentDescription = contentDescription,
            modifier = Modifier
                .fillMaxSize(fraction = logoScale.coerceIn(0f, 1f)),
        )
    }
}
