package com.gardeno.androidgames.rush

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.gardeno.androidgames.blade
import kotlin.math.sin

// --- Stone castle ---

val NightTop = Color(0xFF090C14)
val NightLow = Color(0xFF1B1A28)
val Haze = Color(0xFF272534)
val Stone = Color(0xFF232936)
val StoneDark = Color(0xFF161A24)
val Torch = Color(0xFFE0A15C)

fun DrawScope.drawKeep(
    px: Float, groundY: Float, color: Color, hp: Float, clock: Float,
    facing: Float, age: Int,
) {
    val w = size.minDimension * 0.15f
    val h = w * 1.9f
    val left = px - w / 2

    // Drop shadow.
    drawOval(
        color = Color.Black.copy(alpha = 0.4f),
        topLeft = Offset(left - w * 0.15f, groundY - h * 0.03f),
        size = Size(w * 1.3f, h * 0.06f),
    )
    // Stone body.
    val top = groundY - h
    drawRect(
        Brush.horizontalGradient(listOf(StoneDark, Stone, StoneDark), left, left + w),
        Offset(left, top), Size(w, h),
    )
    // Mortar joints, staggered every other course like a real wall.
    val course = h / 11
    var i = 0
    var y = top + course
    while (y < groundY - 1f) {
        drawLine(StoneDark, Offset(left, y), Offset(left + w, y), 1f)
        val joints = 3
        for (j in 0 until joints) {
            // Even courses put joints at 1/6, 1/2 and 5/6 of the width, odd ones at 0, 1/3 and
            // 2/3, so joints alternate between rows. The 0 lands on the wall edge and is dropped
            // by the next check.
            val jx = left + w * ((j + if (i % 2 == 0) 0.5f else 0f) / joints)
            if (jx > left && jx < left + w) {
                drawLine(StoneDark, Offset(jx, y), Offset(jx, y + course), 1f)
            }
        }
        y += course
        i++
    }
    // Merlons.
    val teeth = 3
    val tw = w / 5
    for (t in 0 until teeth) {
        // Dark notches start at 0.5, 2.5 and 4.5 tw from the left edge. The stone left between
        // them reads as teeth.
        drawRect(NightLow, Offset((t * 2f - 0.5f) * tw + left + tw, top - 1f), Size(tw, tw * 0.9f))
    }
    // Gate, nudged toward the facing side.
    val gw = w * 0.36f
    val gh = h * 0.34f
    val gx = px - gw / 2 + facing * w * 0.06f
    drawRect(NightTop, Offset(gx, groundY - gh), Size(gw, gh))
    drawArc(
        NightTop, 180f, 180f, true,
        Offset(gx, groundY - gh - gw / 2), Size(gw, gw),
    )
    // Warm glow inside the gate.
    drawRect(
        Brush.verticalGradient(listOf(Torch.copy(alpha = 0f), Torch.copy(alpha = 0.22f))),
        Offset(gx, groundY - gh), Size(gw, gh),
    )
    // Flickering torches flanking the gate.
    for (side in listOf(-1f, 1f)) {
        // Flicker swings between 0.4 and 1.0. The side term puts the two torches out of phase.
        val flicker = 0.7f + 0.3f * sin(clock * 6.5f + side * 2f)
        val bx = px + side * w * 0.36f
        val depth = groundY - gh * 0.9f
        drawCircle(
            Brush.radialGradient(
                listOf(Torch.copy(alpha = 0.3f * flicker), Color.Transparent),
                Offset(bx, depth), w * 0.5f,
            ),
            w * 0.5f, Offset(bx, depth),
        )
        drawCircle(Torch.copy(alpha = 0.9f), w * 0.035f * flicker, Offset(bx, depth))
    }
    // Cracks opening as integrity drops.
    val cracks = ((1f - hp) * 9).toInt()
    for (c in 0 until cracks) {
        val cx = left + w * (0.15f + noise(c * 7 + 1) * 0.7f)
        val cy = top + h * (0.1f + noise(c * 7 + 2) * 0.7f)
        val path = Path().apply {
            moveTo(cx, cy)
            var x = cx
            var y = cy
            repeat(4) {
                x += (noise(c * 7 + it * 3) - 0.5f) * w * 0.25f
                y += h * 0.05f
                lineTo(x, y)
            }
        }
        drawPath(path, StoneDark, style = Stroke(1.6f))
    }
    // Smoke rising once the keep is badly damaged.
    if (hp < 0.35f) {
        repeat(5) { k ->
            val t = (clock * 0.5f + noise(k * 11)) % 1f
            val px2 = px + facing * w * 0.3f * t + (noise(k * 11 + 1) - 0.5f) * w * 0.8f
            drawCircle(
                Haze.copy(alpha = 0.35f * (1f - t)),
                w * (0.06f + 0.14f * t),
                Offset(px2, top - h * 0.5f * t),
            )
        }
    }
    // Pennant, drawn over the smoke.
    val poleTop = top - w * 0.6f
    drawLine(Stone, Offset(px, top), Offset(px, poleTop), 2.5f)
    // The floor keeps the pennant visible at zero hp, still 0.099w wide.
    val ww = w * 0.55f * hp.coerceAtLeast(0.18f)
    val flag = Path().apply {
        moveTo(px, poleTop)
        cubicTo(
            px + facing * ww * 0.5f, poleTop + sin(clock * 2.4f) * w * 0.05f,
            px + facing * ww * 0.8f, poleTop + w * 0.18f + sin(clock * 2.4f + 1f) * w * 0.05f,
            px + facing * ww, poleTop + w * 0.1f,
        )
        lineTo(px, poleTop + w * 0.26f)
        close()
    }
    drawPath(flag, color.copy(alpha = 0.45f + 0.5f * hp))
    // Markers beside the pole, one for each age past the first.
    for (m in 1 until age) {
        drawCircle(blade, w * 0.028f, Offset(px + facing * w * 0.12f * m, poleTop - w * 0.12f))
    }

    // Integrity bar above the pennant.
    bar(Offset(px - w / 2, poleTop - w * 0.3f), w, hp, color)
}

fun DrawScope.bar(topLeft: Offset, width: Float, ratio: Float, color: Color, thin: Boolean = false) {
    val h = size.minDimension * (if (thin) 0.005f else 0.011f)
    drawRect(NightTop.copy(alpha = 0.8f), topLeft, Size(width, h))
    // The clamp keeps the fill inside the bar when ratio is below 0 or above 1.
    drawRect(color, topLeft, Size(width * ratio.coerceIn(0f, 1f), h))
}
