package com.gardeno.androidgames.rush

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import com.gardeno.androidgames.blade
import com.gardeno.androidgames.enemy
import com.gardeno.androidgames.player

// Palette.
val NightTop = Color(0xFF090C14)
val NightLow = Color(0xFF1B1A28)
val Haze = Color(0xFF272534)
val HillFar = Color(0xFF1E2130)
val HillMid = Color(0xFF181C28)
val HillNear = Color(0xFF12161F)
val Ground = Color(0xFF0E1219)
val GroundLit = Color(0xFF171C26)
val Stone = Color(0xFF232936)
val StoneDark = Color(0xFF161A24)
val MoonColor = Color(0xFF3B455C)
val Torch = Color(0xFFE0A15C)

/** Human lane names, far to near. */
val ROW_NAMES = listOf("far", "mid", "near")

/** The weapon arm of a fighter, drawn per troop and mirrored by [facing]. */
fun DrawScope.drawArms(f: Fighter, facing: Float, shoulder: Float,
                       wide: Float, h: Float, color: Color, fade: Float) {
    // Windup fraction: striking is scaled so 0.18 or more is a full swing, e.g. 0.09 gives 0.5,
    // and negative values clamp to 0.
    val strike = (f.striking / 0.18f).coerceIn(0f, 1f)
    val pivot = Offset(facing * wide * 0.7f, shoulder)
    val hand = Offset(facing * wide * 1.15f, shoulder + h * 0.12f)
    when (f.troop) {
        Troop.RUNNER -> {
            // The blade sweeps from -35° at rest to +40° at full windup, and multiplying by facing
            // mirrors the turn for left-facing fighters.
            val rot = facing * (strike * 75f - 35f)
            withTransform({ rotate(rot, pivot) }) {
                drawLine(color, pivot, hand, wide * 0.3f, StrokeCap.Round)
                drawLine(blade.copy(alpha = fade), hand,
                    hand + Offset(facing * h * 0.36f, -h * 0.02f),
                    wide * 0.18f, StrokeCap.Round)
            }
        }
        Troop.ARCHER -> {
            // Bow in front, quiver on the back, held draw aiming at the foe.
            val quiver = Offset(-facing * wide * 0.8f, shoulder + h * 0.02f)
            val quiverTop = Offset(
                -facing * wide * 1.25f, shoulder - h * 0.14f)
            drawLine(color, quiver, quiverTop, wide * 0.38f, StrokeCap.Round)
            drawLine(color, pivot, hand, wide * 0.26f, StrokeCap.Round)
            // Bow riding out in front of the hand.
            val r = h * 0.24f
            val bow = Offset(hand.x + facing * h * 0.05f, hand.y)
            // The 150° arc spans -75°..75° facing right and 105°..255° facing left, so the bow
            // always bulges toward the foe.
            drawArc(blade.copy(alpha = fade), if (facing > 0f) -75f else 105f, 150f,
                false, Offset(bow.x - r, bow.y - r), Size(r * 2, r * 2),
                style = Stroke(wide * 0.14f))
            // String and arrow drawn back by the windup.
            val nock = Offset(bow.x - facing * r * (0.15f + strike * 0.55f), bow.y)
            drawLine(blade.copy(alpha = fade * 0.7f),
                Offset(bow.x + facing * r * 0.38f, bow.y - r * 0.94f), nock, wide * 0.08f)
            drawLine(blade.copy(alpha = fade * 0.7f), nock,
                Offset(bow.x + facing * r * 0.38f, bow.y + r * 0.94f), wide * 0.08f)
            // The arrow only shows once a windup has begun.
            if (strike > 0f) {
                drawLine(blade.copy(alpha = fade), nock,
                    nock + Offset(facing * r * 1.5f, 0f), wide * 0.1f)
            }
        }
        Troop.BRUTE -> {
            // Shield on the off side, mace swung during the windup.
            val shield = Offset(-facing * wide * 0.5f, shoulder + h * 0.14f)
            drawCircle(color, wide * 0.7f, shield)
            drawCircle(blade.copy(alpha = fade * 0.55f), wide * 0.2f, shield)
            // The mace swings wider than the runner's blade, from -70° to +50°.
            val rot = facing * (strike * 120f - 70f)
            withTransform({ rotate(rot, pivot) }) {
                drawLine(color, pivot, hand, wide * 0.32f, StrokeCap.Round)
                val head = hand + Offset(facing * h * 0.34f, -h * 0.06f)
                drawLine(blade.copy(alpha = fade * 0.85f), hand, head,
                    wide * 0.26f, StrokeCap.Round)
                drawCircle(blade.copy(alpha = fade), wide * 0.34f, head)
            }
        }
    }
}

fun DrawScope.drawBattle(
    state: RushState,
    clock: Float,
    fallen: List<Corpse>,
    measurer: TextMeasurer,
    selected: Int,
) {
    // Ground sits at 80% of height, and unit is 5.5% of the shorter side, e.g. 1000 px gives 55.
    val groundY = size.height * 0.80f
    val unit = size.minDimension * 0.055f

    // Layers paint back to front, so sky and ridges must come before anything standing on the
    // ground.
    drawSky(groundY, clock)
    drawRidge(groundY - size.height * 0.10f, size.height * 0.085f, 0.9f, HillFar)
    drawRidge(groundY - size.height * 0.045f, size.height * 0.06f, 2.6f, HillMid)
    drawRidge(groundY - size.height * 0.008f, size.height * 0.035f, 5.1f, HillNear)
    drawGround(groundY, unit)

    // Highlight the currently selected spawn row.
    drawSelectedRow(groundY, unit, selected, clock)

    // Base hp is passed as a fraction of 950, so 475 gives 0.5, and the last numeric argument sets
    // which way the keep faces.
    drawKeep(laneX(5f), groundY, player, state.playerBaseHp / 950f, clock, 1f,
        state.age)
    drawKeep(laneX(95f), groundY, enemy, state.enemyBaseHp / 950f, clock, -1f,
        state.enemyAge)

    // Corpses first (ground layer), then fighters ordered by row so later rows
    // overlap earlier ones.
    for (c in fallen.sortedBy { it.row }) drawCorpse(c, groundY)
    // Stable sort, so fighters in the same row keep their list order, and higher rows paint over
    // lower ones.
    for (f in state.fighters.sortedBy { it.row }) drawFighter(f, groundY)

    // Hits and coins come after fighters so they stay on top.
    for (h in state.hits) drawHit(h, groundY, measurer)
    for (c in state.coins) drawCoin(c, groundY, measurer)
}
