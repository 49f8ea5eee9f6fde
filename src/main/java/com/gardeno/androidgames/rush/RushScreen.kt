/*
 * Runs a three-lane battle against an enemy keep and draws it with Jetpack Compose. RushScreen
 * keeps a RushState in Compose state and replaces it every frame with state.step(dt). Each step
 * calls collectFallen with the states from before and after, so fighters that disappeared become
 * Corpse entries that tip over and fade. drawBattle paints one Canvas in layers: sky, ridges,
 * ground, the selected-row glow, both keeps, corpses, fighters, hits and coins. The helpers laneX,
 * rowY, rowScale, rowFade, bodyHeight and bodyWidth turn a field x of 0..100 and a row of 0..2
 * into pixels. The buttons below the field deploy troops on the chosen row or advance the age, and
 * a tap on the finished field starts a new fight.
 */
package com.gardeno.androidgames.rush

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeno.androidgames.Blade
import com.gardeno.androidgames.Enemy
import com.gardeno.androidgames.Ink
import com.gardeno.androidgames.Line
import com.gardeno.androidgames.Muted
import com.gardeno.androidgames.Panel
import com.gardeno.androidgames.Player
import com.gardeno.androidgames.Records
import com.gardeno.androidgames.blade
import com.gardeno.androidgames.enemy
import com.gardeno.androidgames.muted
import com.gardeno.androidgames.player
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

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
    // Maps the fighter's striking value onto a 0..1 windup over a 0.18 window: 0.09 gives 0.5,
    // anything at or above 0.18 gives 1, and zero or less (walking) gives 0.
    val strike = (f.striking / 0.18f).coerceIn(0f, 1f)
    // Every x offset is multiplied by facing (+1 or -1), so enemies get a mirror image of the same
    // arm.
    val pivot = Offset(facing * wide * 0.7f, shoulder)
    val hand = Offset(facing * wide * 1.15f, shoulder + h * 0.12f)
    when (f.troop) {
        Troop.RUNNER -> {
            // The swing runs from -35° at strike 0 to +40° at strike 1, and facing flips its
            // direction for enemies.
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
            // Compose measures angles clockwise from the 3 o'clock direction. A 150° sweep from
            // -75° covers the right-hand side of the circle, and one from 105° covers the left, so
            // the bow always curves toward the foe.
            drawArc(blade.copy(alpha = fade), if (facing > 0f) -75f else 105f, 150f,
                false, Offset(bow.x - r, bow.y - r), Size(r * 2, r * 2),
                style = Stroke(wide * 0.14f))
            // String and arrow drawn back by the windup.
            val nock = Offset(bow.x - facing * r * (0.15f + strike * 0.55f), bow.y)
            drawLine(blade.copy(alpha = fade * 0.7f),
                Offset(bow.x + facing * r * 0.38f, bow.y - r * 0.94f), nock, wide * 0.08f)
            drawLine(blade.copy(alpha = fade * 0.7f), nock,
                Offset(bow.x + facing * r * 0.38f, bow.y + r * 0.94f), wide * 0.08f)
            // The arrow only shows while a windup is in progress.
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
            // The mace rotates from -70° to +50° about the shoulder as the windup completes.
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
    // The ground line sits at 80% of the canvas height. unit (5.5% of the shorter side) is the
    // base size that rowScale then scales per row.
    val groundY = size.height * 0.80f
    val unit = size.minDimension * 0.055f

    drawSky(groundY, clock)
    drawRidge(groundY - size.height * 0.10f, size.height * 0.085f, 0.9f, HillFar)
    drawRidge(groundY - size.height * 0.045f, size.height * 0.06f, 2.6f, HillMid)
    drawRidge(groundY - size.height * 0.008f, size.height * 0.035f, 5.1f, HillNear)
    drawGround(groundY, unit)

    // Highlight the currently selected spawn row.
    drawSelectedRow(groundY, unit, selected, clock)

    // Keep HP is divided by 950 to give the 0..1 ratio that drawKeep uses for cracks, smoke,
    // pennant and bar. The player keep faces +1 at x 5 and the enemy keep faces -1 at x 95.
    drawKeep(laneX(5f), groundY, player, state.playerBaseHp / 950f, clock, 1f,
        state.age)
    drawKeep(laneX(95f), groundY, enemy, state.enemyBaseHp / 950f, clock, -1f,
        state.enemyAge)

    // Corpses first (ground layer), then fighters ordered by row so later rows
    // overlap earlier ones.
    for (c in fallen.sortedBy { it.row }) drawCorpse(c, groundY)
    for (f in state.fighters.sortedBy { it.row }) drawFighter(f, groundY)

    for (h in state.hits) drawHit(h, groundY, measurer)
    for (c in state.coins) drawCoin(c, groundY, measurer)
}

/** Lueur pulsante le long de la ligne sélectionnée. */
fun DrawScope.drawSelectedRow(groundY: Float, unit: Float, selected: Int, clock: Float) {
    // rowScale gives 0.82, 0.93 and 1.04 for rows 0, 1 and 2, so the middle row's glow is 0.93
    // units thick.
    val u = unit * rowScale(selected)
    val y = rowY(groundY, selected, u)
    // The pulse swings between 0.2 and 0.5 alpha at 3 radians per second of clock.
    val pulse = 0.35f + 0.15f * sin(clock * 3f)
    val w = size.width * 0.3f
    val left = laneX(5f)
    drawLine(
        brush = Brush.horizontalGradient(
            listOf(blade.copy(alpha = pulse), blade.copy(alpha = 0f)),
            startX = left,
            endX = left + w,
        ),
        start = Offset(left, y),
        end = Offset(left + w, y),
        strokeWidth = u * 0.1f,
        cap = StrokeCap.Round,
    )
}

/** Le ciel de fond : dégradé de nuit, étoiles qui scintillent doucement et lune en croissant. */
fun DrawScope.drawSky(groundY: Float, clock: Float) {
    // Dégradé de la nuit vers la brume de l'horizon.
    drawRect(
        brush = Brush.verticalGradient(
            listOf(NightTop, NightLow, Haze),
            startY = 0f,
            endY = groundY,
        ),
    )
    // Each star reads three fixed noise values (i*3, i*3+1 and i*3+2). Positions and sizes
    // therefore stay the same from frame to frame, and only the sine twinkle changes.
    for (i in 0 until 90) {
        val horizon = noise(i * 3 + 1)
        val x = noise(i * 3) * size.width
        // Plus les étoiles sont basses, plus elles s'effacent dans la brume.
        val y = horizon * horizon * groundY * 0.85f
        val twinkle = 0.35f + 0.3f * sin(clock * 0.8f + i)
        // Stars fade with height toward the horizon. At horizon 1 the last factor is 0.3, at
        // horizon 0 it is 1, and twinkle moves between 0.05 and 0.65.
        val alpha = (0.1f + 0.22f * noise(i * 3 + 2)) * twinkle * (1f - 0.7f * horizon)
        val r = size.minDimension * (0.0018f + 0.0016f * noise(i * 3 + 2))
        drawCircle(Color.White.copy(alpha = alpha), radius = r, center = Offset(x, y))
    }
    // Lune : halo, disque, deux cratères et une ombre qui la découpe en croissant.
    val moon = Offset(size.width * 0.79f, size.height * 0.15f)
    val moonRadius = size.minDimension * 0.055f
    drawCircle(
        brush = Brush.radialGradient(
            listOf(MoonColor.copy(alpha = 0.35f), Color.Transparent),
            center = moon,
            radius = moonRadius * 3.4f,
        ),
        radius = moonRadius * 3.4f,
        center = moon,
    )
    drawCircle(MoonColor, radius = moonRadius, center = moon)
    drawCircle(
        MoonColor.copy(alpha = 0.55f),
        radius = moonRadius * 0.22f,
        center = moon + Offset(-moonRadius * 0.3f, -moonRadius * 0.2f),
    )
    drawCircle(
        MoonColor.copy(alpha = 0.45f),
        radius = moonRadius * 0.14f,
        center = moon + Offset(moonRadius * 0.35f, moonRadius * 0.3f),
    )
    // A dark disk offset up and to the right covers most of the moon and leaves the crescent
    // visible.
    drawCircle(
        NightTop.copy(alpha = 0.55f),
        radius = moonRadius * 0.95f,
        center = moon + Offset(moonRadius * 0.55f, -moonRadius * 0.35f),
    )
}

/** Position horizontale d'une abscisse de jeu (0..100), avec une marge de 4 % de chaque côté. */
fun DrawScope.laneX(x: Float): Float = size.width * (x / 100f * 0.92f + 0.04f)

/** Gain « +montant » qui monte au-dessus de la ligne en s'estompant. */
fun DrawScope.drawCoin(c: Coin, groundY: Float, measurer: TextMeasurer) {
    // t goes from 0 to 1 as life drains from 0.9 to 0. At life 0.45, t is 0.5 and alpha is 1 -
    // 0.25 = 0.75.
    val t = 1f - (c.life / 0.9f).coerceIn(0f, 1f)
    val u = size.minDimension * 0.055f * rowScale(c.row)
    // Enemy gains use a 0.45 opacity factor, so they read as secondary to the player's own.
    val alpha = (1f - t * t).coerceIn(0f, 1f) * (if (c.side == Side.PLAYER) 1f else 0.45f)
    val color = if (c.side == Side.PLAYER) blade else enemy
    val style = TextStyle(
        color = color.copy(alpha = alpha),
        fontSize = (u * 0.55f).toSp(),
        fontWeight = FontWeight.SemiBold,
    )
    val label = "+${c.amount}"
    val result = measurer.measure(label, style)
    // The measured text width centres the label on the coin's lane position.
    val x = laneX(c.x) - result.size.width / 2f
    // The label starts 2.1 units above the row's foot line and rises a further 1.3 units as t
    // reaches 1.
    val y = rowY(groundY, c.row, u) - u * 2.1f - t * u * 1.3f
    drawText(measurer, label, Offset(x, y), style)
}

/** Corps qui bascule au sol puis s'efface. */
fun DrawScope.drawCorpse(c: Corpse, groundY: Float) {
    val unit = size.minDimension * 0.055f
    val u = unit * rowScale(c.row)
    val x = laneX(c.x)
    val y = rowY(groundY, c.row, u)
    // The 1.6 divisor matches the starting life that collectFallen gives each corpse, so s starts
    // at 1.
    val s = c.life / 1.6f
    val t = 1f - s.coerceIn(0f, 1f)
    // La bascule est finie bien avant l'effacement.
    val fall = (t * 3.5f).coerceAtMost(1f)
    val alpha = (1f - t).coerceIn(0f, 1f) * rowFade(c.row) * 0.8f
    // Player and enemy bodies tip in opposite rotation directions, matching their opposite facing.
    val dir = if (c.side == Side.PLAYER) 1f else -1f
    val color = (if (c.side == Side.PLAYER) player else enemy).copy(alpha = alpha * 0.75f)
    val w = bodyWidth(u, c.troop)
    val h = bodyHeight(u, c.troop)
    // Quasi à plat.
    val angle = 82f * dir * fall
    // The body is rotated about the feet, and the translate makes (0, 0) the feet, so the shapes
    // below use local coordinates.
    withTransform({
        rotate(angle, pivot = Offset(x, y))
        translate(x, y)
    }) {
        // Torse et tête.
        drawRoundRect(
            color = color,
            topLeft = Offset(-w, -h * 0.85f),
            size = Size(w * 2f, h * 0.72f),
            cornerRadius = CornerRadius(w * 0.6f),
        )
        drawCircle(color, radius = h * 0.11f, center = Offset(0f, -h * 0.9f))
    }
}

/** A fighter seen side-on: strides while moving, stands still while striking. */
fun DrawScope.drawFighter(f: Fighter, groundY: Float) {
    // rowScale makes rows nearer the viewer bigger. Row 2 draws at 1.04/0.82 ≈ 1.27 times the size
    // of row 0.
    val u = size.minDimension * 0.055f * rowScale(f.row)   // perspective size by row
    val x = laneX(f.x)
    // rowY puts row 1 on groundY, row 0 1.15 units above it and row 2 1.15 units below it.
    val y = rowY(groundY, f.row, u)                               // feet
    val facing = if (f.side == Side.PLAYER) 1f else -1f
    val fade = rowFade(f.row)
    val armor = (if (f.side == Side.PLAYER) player else enemy).copy(alpha = fade)
    val limb = armor.copy(alpha = fade * 0.55f)           // darker shade for limbs and helmet
    val h = bodyHeight(u, f.troop)
    val w = bodyWidth(u, f.troop)
    // Blob shadow under the feet.
    drawOval(
        Color.Black.copy(alpha = 0.35f * fade),
        topLeft = Offset(x - w * 1.2f, y - u * 0.07f),
        size = Size(w * 2.4f, u * 0.16f),
    )
    translate(left = x, top = y) {
        val speed = 1.15f
        // The stride phase comes from the fighter's walked value rather than the clock, so the
        // legs only move as far as the fighter actually advances.
        val phase = f.walked * speed
        // A positive striking value freezes the stride, the bob and the back-arm swing during an
        // attack.
        val moving = f.striking <= 0f
        val swing = if (moving) sin(phase) else 0f                 // forward stride angle [rad]
        // abs(cos) makes the body rise twice per stride cycle, by at most 2.5% of body height.
        val bob = if (moving) 0.025f * (abs(cos(phase)) * h) else 0f // body rides the steps
        val hip = -h * 0.46f - bob
        val shoulder = -h * 0.82f - bob
        val head = -h * 0.93f - bob
        // Legs swing while moving, stay straight while striking.
        for (s in listOf(1f, -1f)) {
            val a = swing * s
            val hx = s * w * 0.55f
            val kx = hx + a * h * 0.08f                        // knee swings forward
            val ky = hip + h * 0.24f
            val fx = hx + a * h * 0.15f                        // foot overtakes the knee
            val fy = -abs(a) * h * 0.05f                       // foot lifts on the swing
            drawLine(limb, Offset(hx * 0.6f, hip), Offset(kx, ky), w * 0.34f, cap = StrokeCap.Round)
            drawLine(limb, Offset(kx, ky), Offset(fx, fy), w * 0.30f, cap = StrokeCap.Round)
        }
        // Back arm.
        drawLine(
            limb,
            Offset(-facing * w * 0.55f, shoulder + h * 0.02f),
            Offset(-facing * w * 0.55f - swing * h * 0.1f, shoulder + h * 0.20f),
            w * 0.26f,
            cap = StrokeCap.Round,
        )
        // Torso, listing slightly forward.
        val lean = facing * h * 0.03f
        // The torso is a trapezoid, wider at the shoulders, with its top edge shifted by the lean
        // toward the facing side.
        val torso = Path().apply {
            moveTo(-w * 0.90f, hip)
            lineTo(w * 0.90f, hip)
            lineTo(w * 1.05f + lean, shoulder)
            lineTo(-w * 1.05f + lean, shoulder)
            close()
        }
        drawPath(torso, armor)
        // Head + helmet.
        val headR = h * 0.14f
        drawCircle(armor, headR, center = Offset(lean, head))
        // The helmet is the upper half of a disk 1.15 times the head radius, drawn over the head
        // circle.
        drawArc(
            limb,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = true,
            topLeft = Offset(lean - headR * 1.15f, head - headR * 1.25f),
            size = Size(headR * 2.3f, headR * 2.3f),
        )
        // Blades on the back, one fewer than the fighter's age.
        for (i in 1 until f.age) {
            // Each later blade ends farther back and higher than the one before, so an age-3
            // fighter shows two fanned blades and an age-1 fighter shows none.
            drawLine(
                blade.copy(alpha = fade),
                Offset(lean - facing * headR * 0.2f, head - headR * 1.1f),
                Offset(lean - facing * (headR * 0.5f + i * headR * 0.35f), head - headR * (1.5f + 0.25f * i)),
                strokeWidth = headR * 0.22f,
                cap = StrokeCap.Round,
            )
        }
        drawArms(f, facing, shoulder, w, h, limb, fade)
    }
    // HP bar over the head.
    if (f.hp < f.maxHp) {
        // The bar only appears once the fighter has taken damage. The ratio is hp divided by
        // maxHp.
        bar(Offset(x - w * 1.2f, y - h * 1.15f), w * 2.4f, f.hp / f.maxHp, armor, thin = true)
    }
}

// --- Stone castle ---

fun DrawScope.drawKeep(
    px: Float, groundY: Float, color: Color, hp: Float, clock: Float,
    facing: Float, age: Int,
) {
    // The keep is 15% of the shorter canvas side wide and 1.9 times that tall, whatever the lane
    // width.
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
            // On even courses the vertical joints sit at 0.5/3, 1.5/3 and 2.5/3 of the width. On
            // odd courses they sit at 0, 1/3 and 2/3, and the check below drops the joint on the
            // left edge, which staggers the bricks.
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
        // The three dark blocks are one fifth of the keep width wide and are spaced two widths
        // apart along the top edge.
        drawRect(NightLow, Offset((t * 2f - 0.5f) * tw + left + tw, top - 1f), Size(tw, tw * 0.9f))
    }
    // Gate, nudged toward the facing side.
    val gw = w * 0.36f
    val gh = h * 0.34f
    // The gate is moved 6% of the keep width toward the side the keep faces.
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
        // The flicker moves between 0.4 and 1.0. The side × 2 phase offset keeps the two torches
        // out of step.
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
                // Each of the four segments steps down 5% of the height and drifts sideways by up
                // to ±12.5% of the width.
                x += (noise(c * 7 + it * 3) - 0.5f) * w * 0.25f
                y += h * 0.05f
                lineTo(x, y)
            }
        }
        drawPath(path, StoneDark, style = Stroke(1.6f))
    }
    // Smoke rising once the keep is badly damaged.
    if (hp < 0.35f) {
        // Each puff has its own noise offset and cycles t from 0 to 1 every two seconds. It drifts
        // toward the facing side, grows and fades as it rises.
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
    // The pennant shortens as integrity falls but never below 18% of full length, so it stays
    // visible at zero HP.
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
    // Pennant opacity goes from 0.45 at zero integrity to 0.95 at full.
    drawPath(flag, color.copy(alpha = 0.45f + 0.5f * hp))
    // Markers beside the pole, one for each age past the first.
    for (m in 1 until age) {
        // Markers step outward from the pole along the facing direction, so an age-4 keep shows
        // three dots.
        drawCircle(blade, w * 0.028f, Offset(px + facing * w * 0.12f * m, poleTop - w * 0.12f))
    }

    // Integrity bar above the pennant.
    bar(Offset(px - w / 2, poleTop - w * 0.3f), w, hp, color)
}

/**
 * Draws a dark track the full width, then a fill whose width is clamped to 0..1 of it. thin
 * switches the height from 1.1% to 0.5% of the shorter side.
 */
fun DrawScope.bar(topLeft: Offset, width: Float, ratio: Float, color: Color, thin: Boolean = false) {
    val h = size.minDimension * (if (thin) 0.005f else 0.011f)
    drawRect(NightTop.copy(alpha = 0.8f), topLeft, Size(width, h))
    drawRect(color, topLeft, Size(width * ratio.coerceIn(0f, 1f), h))
}

/**
 * Owns the fight state, the animation clock and the selected row, runs the per-frame loop, and
 * wires the field and controls to RushState's deploy and advanceAge.
 */
@Composable
fun RushScreen() {
    val context = LocalContext.current
    // Each frame and each button press replaces the whole RushState, and that replacement is what
    // triggers recomposition and a redraw.
    var state by remember { mutableStateOf(newRush()) }
    var clock by remember { mutableFloatStateOf(0f) } // seconds since the screen opened; passed to the field drawing
    var row by remember { mutableIntStateOf(1) } // row where new troops come in
    // best fight time holds the *lowest* stored value (0 = no clear yet)
    var best by remember { mutableIntStateOf(Records.get(context, "rush.best.seconds", 0)) }
    // wonIn is only set when the outcome becomes WON, and it is cleared on restart.
    var wonIn by remember { mutableIntStateOf(0) } // whole seconds of the fight just won (fed by the side effect)

    // scratch collections kept across frames
    val fallen = remember { ArrayList<Corpse>() }
    // Maps fighter ids to the latest snapshot taken before a step. collectFallen needs it to
    // rebuild a fighter that has already left the state.
    val seen = remember { HashMap<Long, Fighter>() }
    val textMeasurer = rememberTextMeasurer()

    // when a fight is won, record its time via a side effect
    LaunchedEffect(state.outcome) {
        // This effect is keyed on outcome, so it runs once per change of outcome rather than every
        // frame. The won time is truncated to whole seconds before it is stored.
        if (state.outcome == Outcome.WON) {
            wonIn = state.time.toInt()
            // keep the lowest whole-second time
            Records.keepLowest(context, "rush.best.seconds", wonIn)
        }
    }

    // advance the world each frame and collect the troops that fell
    LaunchedEffect(Unit) {
        // A last value of 0 marks the first frame, which only records a timestamp, so the first
        // step never gets a huge dt.
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                if (last != 0L) {
                    // Nanoseconds become seconds. A normal 16.7 ms frame gives 0.0167, while a 200
                    // ms hitch is clamped to 0.05 so the fight does not jump ahead.
                    val dt = ((now - last) / 1_000_000_000f).coerceAtMost(0.05f) // cap so a pause doesn't jump
                    clock += dt // runs even after a fight ends
                    // The old state is kept so that collectFallen can compare the fighter lists
                    // from before and after the step.
                    val before = state
                    state = state.step(dt)
                    collectFallen(before, state, seen, fallen, dt)
                }
                last = now
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
    ) {
        Header(state, best)
        Spacer(Modifier.height(12.dp))

        // the battlefield — fills the space, and is itself tap-to-fight once a fight is over
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(14.dp))
                .clickable(enabled = state.outcome != Outcome.RUNNING, onClick = {
                    best = Records.get(context, "rush.best.seconds", 0)
                    wonIn = 0
                    fallen.clear()
                    seen.clear()
                    state = newRush()
                }),
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The canvas reads state, clock and row, so it redraws whenever the frame loop or
                // a control changes any of them.
                drawBattle(state, clock, fallen, textMeasurer, row)
            }
            // the end-of-fight result (hidden mid-fight), over the field
            if (state.outcome != Outcome.RUNNING) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        if (state.outcome == Outcome.WON) "Their keep is down." else "Your keep is down.",
                        color = if (state.outcome == Outcome.WON) blade else enemy,
                        fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                    )
                    if (state.outcome == Outcome.WON) {
                        // best was loaded when the fight started, so a win is compared with the
                        // previous record. With best 40, a 35 s win prints "best yet" and a 45 s
                        // win prints both times. With no record (best 0) the text is always "best
                        // yet".
                        val msg = if (best > 0 && wonIn >= best) "in ${wonIn}s   best ${best}s" else "in ${wonIn}s — best yet"
                        Text(msg, color = blade, fontSize = 15.sp)
                    }
                    Text("tap to fight again", color = muted, fontSize = 14.sp)
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // the placement control — picks the row new troops come in on
        RowPicker(state, row) { row = it }
        Spacer(Modifier.height(10.dp))

        // advance to the next age
        AgeButton(state) { state = state.advanceAge() }

        Spacer(Modifier.height(10.dp))
        // one button per troop type, side by side
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (t in Troop.entries) {
                // There is one equally weighted button per Troop entry. Each deploys onto the row
                // selected when it is tapped.
                TroopButton(t, state, Modifier.weight(1f)) { state = state.deploy(t, row) }
            }
        }
    }
}

// Lays out the gold, age, field and base-HP readouts and the game timer
// in a row of two columns.
@Composable
fun Header(state: RushState, best: Int) {
    // The left column shows gold and the player's age and field count. The right column shows both
    // keeps' HP, the enemy age countdown and the elapsed and best times.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column {
            // Gold turns to the enemy colour once it reaches 240.
            Text(
                "${state.gold.toInt()} gold",
                color = if (state.gold >= 240f) enemy else blade, fontSize = 22.sp, fontWeight = FontWeight.SemiBold
            )
            // The player's troop count across all rows is shown against 24 and turns to the enemy
            // colour at 24 or more.
            val bodies = state.bodies(Side.PLAYER)
            Text(
                "age ${state.age} of 5   field $bodies/24",
                color = if (bodies >= 24) enemy else muted, fontSize = 13.sp
            )
        }
        Spacer(Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
            Text("you ${state.playerBaseHp.toInt()}   them ${state.enemyBaseHp.toInt()}", color = muted, fontSize = 14.sp)
            // Seconds until the enemy's next age step, on a 25 s cycle.
            val nextIn = (25f - state.time % 25f).toInt() + 1
            // At time 10.5, 25 - 10.5 = 14.5, which truncates to 14 and becomes 15 after the +1.
            // Right at a cycle boundary the countdown shows 26.
            Text(
                "their age ${state.enemyAge}   next in ${nextIn}s",
                color = if (state.enemyAge > 5) enemy else muted, fontSize = 13.sp
            )
            Text(
                "${state.time.toInt()}s" + if (best > 0) "   best ${best}s" else "",
                color = muted, fontSize = 12.sp
            )
        }
    }
}

/** Une case par row : son nom, puis les corps du joueur contre les corps ennemis. Un tap
 * sur la case choisit cette row via onPick. */
@Composable
fun RowPicker(state: RushState, selected: Int, onPick: (Int) -> Unit) {
    // Shows one cell per row, and tapping a cell reports that row index through onPick.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The three cells match the three entries of ROW_NAMES.
        for (r in 0 until 3) {
            val bodies = state.bodies(Side.PLAYER, r)
            val enemyBodies = state.bodies(Side.ENEMY, r)
            val isSelected = r == selected
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) Blade.copy(alpha = 0.20f) else Panel)
                    .clickable { onPick(r) }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    ROW_NAMES[r],
                    color = if (isSelected) Ink else Muted,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                )
                Row {
                    Text("$bodies", color = Player, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(" v ", color = Muted, fontSize = 11.sp)
                    // The enemy count turns to the enemy colour only when that row has enemies and
                    // no player troops.
                    Text(
                        "$enemyBodies",
                        color = if (enemyBodies > 0 && bodies == 0) Enemy else Muted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

@Composable
fun TroopButton(troop: Troop, state: RushState, modifier: Modifier, onBuy: () -> Unit) {
    // Whether the troop is affordable sets both the dimmed styling and whether the button takes
    // taps.
    val afford = state.canAfford(troop)
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (afford) Panel else Line.copy(alpha = 0.35f))
            .clickable(enabled = afford) { onBuy() }
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(troop.label, color = if (afford) Ink else Muted, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // The squad size suffix is only shown when a purchase brings more than one troop.
        Text("${troop.cost}g" + if (troop.squad > 1) "  x${troop.squad}" else "", color = if (afford) Blade else Muted, fontSize = 13.sp)
        Text("beats ${troop.beats.label}", color = Muted, fontSize = 11.sp)
    }
}

/**
 * Reloads the best time, clears the won time, starts a new rush and empties the corpse list and
 * the id map. The state holders are passed in directly, so their writes trigger recomposition.
 */
private fun resetGame(
    context: Context,
    fallenList: MutableList<Corpse>,
    knownMap: HashMap<Long, Fighter>,
    bestDelegate: MutableIntState,
    wonInDelegate: MutableIntState,
    gameDelegate: MutableState<RushState>,
) {
    bestDelegate.intValue = Records.get(context, "rush.best.seconds", 0)
    wonInDelegate.intValue = 0
    gameDelegate.value = newRush()
    fallenList.clear()
    knownMap.clear()
}

/**
 * Reads the current values from the holders and passes them on to drawBattle on the given scope.
 */
private fun drawCanvas(
    fallenList: List<Corpse>,
    measurer: TextMeasurer,
    gameDelegate: MutableState<RushState>,
    clockDelegate: MutableFloatState,
    rowDelegate: MutableIntState,
    scope: DrawScope,
) {
    scope.drawBattle(gameDelegate.value, clockDelegate.floatValue, fallenList, measurer, rowDelegate.intValue)
}

private fun selectRow(rowDelegate: MutableIntState, r: Int) {
    rowDelegate.intValue = r
}

private fun ageUp(gameDelegate: MutableState<RushState>) {
    // advanceAge returns a new state, and that state replaces the held one.
    gameDelegate.value = gameDelegate.value.advanceAge()
}

private fun deployTroop(troop: Troop, gameDelegate: MutableState<RushState>, rowDelegate: MutableIntState) {
    // The troop is deployed on whichever row the row holder has at the time of the call.
    gameDelegate.value = gameDelegate.value.deploy(troop, rowDelegate.intValue)
}

/** Spot deaths (fighters that vanished since before the tick) and animate the corpses out. */
fun collectFallen(
    before: RushState,
    after: RushState,
    knownMap: HashMap<Long, Fighter>,
    fallenList: MutableList<Corpse>,
    dt: Float,
) {
    // Only ids still present after the step count as alive.
    val alive = after.fighters.mapTo(HashSet()) { it.id }
    // Every fighter from before the step is stored or overwritten, so the map holds each fighter's
    // last known position and row. A fighter that first appears in after is only recorded on the
    // next tick.
    before.fighters.forEach { knownMap[it.id] = it }
    // The keys are copied into a list before removal, so the map is not changed while being
    // iterated.
    val gone = knownMap.keys.filter { it !in alive }
    gone.forEach { id ->
        val f = knownMap.remove(id) ?: return@forEach
        // Corpses start with 1.6 s of life, the same value drawCorpse divides by.
        fallenList.add(Corpse(f.side, f.troop, f.row, f.age, f.x, 1.6f))
    }
    // Newly added corpses are aged in this same call, so each one starts at 1.6 - dt.
    fallenList.forEach { it.life -= dt }
    fallenList.removeAll { it.life <= 0f }
    // Corpses are appended in death order, so trimming from the front removes the oldest first and
    // keeps at most 40.
    while (fallenList.size > 40) fallenList.removeAt(0)
}

/**
 * Calls onPick with the given row.
 */
private fun pickRow(onPick: (Int) -> Unit, r: Int) = onPick(r)

/**
 * Calls onAdvance.
 */
private fun onAgeClick(onAdvance: () -> Unit) = onAdvance()

/** Integer hash mapped to a float in [0, 1). */
fun noise(i: Int): Float {
    // Mixes the index with wrapping 32-bit multiplies and unsigned shifts. The same input always
    // gives the same output, which keeps star and crack layouts stable between frames.
    var h = i * -0x3d4d51cb
    h = h xor (h ushr 15)
    h *= 0x5bd1e995
    h = h xor (h ushr 13)
    // Clearing the sign bit keeps the remainder non-negative, so the result is one of 100,000
    // steps from 0 up to 0.99999.
    return ((h and Int.MAX_VALUE) % 100_000) / 100_000f
}

/** Depth per lane: front larger & brighter. */
fun rowScale(row: Int) = 0.82f + row * 0.11f

/** Ground line per lane: back rows sit higher up the slope. */
fun DrawScope.rowY(groundY: Float, row: Int, u: Float) = groundY + (row - 1) * u * 1.15f

/**
 * Row opacity is 0.72, 0.86 and 1.0 for rows 0, 1 and 2, so nearer rows look brighter.
 */
fun rowFade(row: Int) = 0.72f + row * 0.14f

/**
 * Height in units: a runner is 1.55, an archer 1.7 and a brute 2.2. At row 1 with a 1000 px short
 * side (u = 51.15) a brute is about 112.5 px tall.
 */
fun bodyHeight(u: Float, t: Troop): Float = u * when (t) {
    Troop.RUNNER -> 1.55f
    Troop.ARCHER -> 1.7f
    Troop.BRUTE -> 2.2f
}

/**
 * Half-width in units, since callers draw from -w to +w. The brute is half again as wide as the
 * other troops.
 */
fun bodyWidth(u: Float, t: Troop): Float = u * when (t) {
    Troop.RUNNER -> 0.4f
    Troop.ARCHER -> 0.42f
    Troop.BRUTE -> 0.62f
}
