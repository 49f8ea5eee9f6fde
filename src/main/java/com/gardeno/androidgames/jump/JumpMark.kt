package com.gardeno.androidgames.jump

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import com.gardeno.androidgames.line

/** The jump game's mark: a peg hopping along a row of holes. */
fun DrawScope.jumpMark(color: Color) {
    // Holes sit at 18%, 50% and 82% of the width, on a baseline 72% of the way down.
    val radius = size.width * 0.11f
    val baseline = size.height * 0.72f
    val xs = listOf(size.width * 0.18f, size.width * 0.5f, size.width * 0.82f)

    // Three holes in a row with a faint peg in the middle one, then an arc and a peg leaping over it.
    xs.forEach { x ->
        drawCircle(color = line, radius = radius * 1.15f, center = Offset(x, baseline))
    }
    // The faint middle peg is the one being jumped.
    drawCircle(color = color.copy(alpha = 0.35f), radius = radius, center = Offset(xs[1], baseline))

    val arc = Path().apply {
        // A −180° sweep from 0° traces the upper half of an oval spanning the outer holes, with
        // its top half a height above the baseline.
        arcTo(
            Rect(xs[0], baseline - size.height * 0.5f, xs[2], baseline + size.height * 0.5f),
            0f, -180f, true,
        )
    }
    drawPath(arc, color.copy(alpha = 0.5f), style = Stroke(width = radius * 0.4f, cap = StrokeCap.Round))
    // With a height of 100, the arc's top is at 22 and the peg's centre at 29, so the peg hangs
    // just under the arc's highest point.
    drawCircle(
        color = color,
        radius = radius,
        center = Offset(size.width * 0.5f, baseline - size.height * 0.5f * 0.86f),
    )
}
