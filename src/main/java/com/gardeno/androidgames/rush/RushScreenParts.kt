/*
 * Draws the rush game's scenery and hit effects onto a Compose DrawScope, and builds the button
 * for advancing an age. drawRidge and drawGround paint the backdrop: the ridge is a filled path
 * under a sum of sines, and the ground is a gradient band with grass and stones spread over three
 * depth rows through rowScale, rowY and rowFade. drawHit uses the same row scaling and laneX
 * positions to place a hit, and fades it as its life shrinks. AgeButton reads the RushState cost
 * and canAdvance to set its look and whether taps reach onAdvance.
 */
package com.gardeno.androidgames.rush

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeno.androidgames.blade
import com.gardeno.androidgames.enemy
import com.gardeno.androidgames.ink
import com.gardeno.androidgames.line
import com.gardeno.androidgames.muted
import com.gardeno.androidgames.player
import kotlin.math.cos
import kotlin.math.sin

fun DrawScope.drawGround(groundY: Float, unit: Float) {
    // Sol en dégradé, de l'horizon au bas de l'écran.
    drawRect(
        Brush.verticalGradient(listOf(GroundLit, Ground), startY = groundY, endY = size.height),
        topLeft = Offset(0f, groundY),
        size = Size(size.width, size.height - groundY)
    )
    // Ligne de brume à l'horizon.
    drawLine(Haze.copy(alpha = 0.7f), Offset(0f, groundY), Offset(size.width, groundY), 1.5f)
    // Touffes d'herbe et cailloux, répartis sur trois rangées.
    for (i in 0..149) {
        // The 150 items cycle through the three rows, so each row gets 50, and the row sets both
        // the item's size and its fade.
        val row = i % 3
        val s = rowScale(row) * unit
        // Each item reads five consecutive noise indices, one per attribute: x, y jitter, grass or
        // stone, size, and lean. No two items share an index.
        val gx = noise(i * 5) * size.width
        val gy = rowY(groundY, row, s) + (0.05f + noise(i * 5 + 1) * 0.25f) * s
        val fade = rowFade(row) * 0.5f
        if (noise(i * 5 + 2) > 0.35f) {
            val h = (0.1f + noise(i * 5 + 3) * 0.16f) * s
            val lean = (noise(i * 5 + 4) - 0.5f) * s * 0.18f
            drawLine(Color(0xFF3A4E42).copy(alpha = fade * 1.4f),
                Offset(gx, gy), Offset(gx + lean, gy - h),
                strokeWidth = s * 0.05f, cap = StrokeCap.Round)
        } else {
            val r = s * (0.03f + noise(i * 5 + 3) * 0.045f)
            drawCircle(Stone.copy(alpha = fade * 0.8f), r, Offset(gx, gy))
        }
    }
}

fun DrawScope.drawHit(
    h: Hit,
    groundY: Float,
    measurer: TextMeasurer
) {
    // The remaining life is normalised against 0.22 and clamped, so a life of 0.11 gives t = 0.5.
    // Every alpha is multiplied by t, so at t = 0 nothing shows.
    val t = (h.life / 0.22f).coerceIn(0f, 1f)
    val s = size.minDimension * 0.055f * rowScale(h.row)
    // The hit centre sits 0.9 s above the ground line of its row.
    val c = Offset(laneX(h.x), rowY(groundY, h.row, s) - s * 0.9f)
    val col = if (h.side == Side.PLAYER) player else enemy
    if (h.ranged) {
        // Tir à distance : un trait qui voyage de la source vers la cible.
        val src = Offset(laneX(h.from), c.y)
        // The tail slides from the source at t = 1 to the target at t = 0. The head leads it by
        // 12% of the full span. With the source at x 100, the target at 300 and t = 0.5, the tail
        // is at 200 and the head at 224.
        val lerp = 1f - t
        val tail = Offset(src.x + (c.x - src.x) * lerp, src.y)
        val head = Offset(tail.x + (c.x - src.x) * 0.12f, c.y)
        drawLine(blade.copy(alpha = t * 0.85f), tail, head,
            strokeWidth = s * 0.07f, cap = StrokeCap.Round)
    }
    // Gerbe d'étincelles qui s'évase à mesure qu'elle s'éteint.
    val sparks = if (h.counter) 9 else 5
    // The reach grows from 0.25 s at t = 1 to 1.1 s at t = 0, and is scaled by 1.9 for counters.
    val reach = s * (0.25f + 0.85f * (1f - t)) * if (h.counter) 1.9f else 1f
    for (k in 0 until sparks) {
        // A 1.256 rad step is about a fifth of a turn, so five sparks ring the centre. Nine sparks
        // wrap past a full turn. Adding h.x rotates the pattern for each hit.
        val ang = k * 1.256f + h.x
        val c2 = col.copy(alpha = t * 0.8f)
        // Each spark runs from 35% of the reach out to the full reach, which leaves the core
        // empty.
        val s0 = c + Offset(cos(ang) * reach * 0.35f, sin(ang) * reach * 0.35f)
        val s1 = c + Offset(cos(ang) * reach, sin(ang) * reach)
        drawLine(c2, s0, s1, strokeWidth = s * 0.08f * if (h.counter) 1.3f else 1f,
            cap = StrokeCap.Round)
    }
    drawCircle(Color.White.copy(alpha = t * 0.25f), s * 0.16f * t * if (h.counter) 1.9f else 1f, c)
    if (h.counter) {
        // Contre : anneau qui s'ouvre + "x3" qui monte.
        drawCircle(blade.copy(alpha = t * 0.55f), s * (0.2f + 0.9f * (1f - t)), c,
            style = Stroke(width = s * 0.06f))
        val style = TextStyle(color = blade.copy(alpha = t), fontSize = (s * 0.5f).toSp(),
            fontWeight = FontWeight.Bold)
        // The text is measured first so that it can be centred horizontally on the hit.
        val layout = measurer.measure("x3", style)
        drawText(measurer, "x3",
            Offset(c.x - layout.size.width / 2f, c.y - s * (1.1f + 0.5f * (1f - t))), style)
    }
}

fun DrawScope.drawRidge(baseline: Float, amplitude: Float, phase: Float, color: Color) {
    // Courbe multi-harmonique (non périodique sur la largeur) : pics et vallons irréguliers.
    val path = Path()
    // The path starts at the bottom-left corner and samples the curve every 6 px. It then drops to
    // the bottom-right corner before closing, so the whole area under the ridge is filled.
    path.moveTo(0f, size.height)
    var x = 0f
    while (x <= size.width) {
        // About 5.5 radians span the width, and the phase shifts the pattern sideways.
        val u = x / size.width * 5.5f + phase
        // The harmonic weights add up to 1.65, so a peak can rise at most 1.65 × amplitude above
        // the baseline.
        val y = baseline - (sin(u) + 0.45f * sin(u * 2.4f) + 0.2f * sin(u * 5.1f)) * amplitude
        path.lineTo(x, y)
        x += 6f
    }
    path.lineTo(size.width, size.height)
    path.close()
    drawPath(path, color)
}

// Button that advances the player to the next age, showing its cost.
@Composable
fun AgeButton(state: RushState, onAdvance: () -> Unit) {
    // A null cost means there is no further age. Both labels switch to their final wording.
    val cost = state.nextAgeCost
    val enabled = state.canAdvance()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (enabled) blade.copy(alpha = 0.22f) else line.copy(alpha = 0.3f))
            .clickable(enabled = enabled, onClick = { onAdvance() })
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (cost == null) "Last age reached" else "Advance to age ${state.age + 1}",
            color = if (enabled) ink else muted,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The weighted spacer pushes the cost text to the right edge of the row.
        Spacer(Modifier.weight(1f))
        Text(
            if (cost == null) "every age banked" else "${cost}g   +25% on new troops",
            color = if (enabled) blade else muted,
            fontSize = 12.sp
        )
    }
}
