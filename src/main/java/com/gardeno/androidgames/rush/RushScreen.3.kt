package com.gardeno.androidgames.rush

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import com.gardeno.androidgames.blade
import com.gardeno.androidgames.enemy
import com.gardeno.androidgames.player
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** A fighter seen side-on: strides while moving, stands still while striking. */
fun DrawScope.drawFighter(f: Fighter, groundY: Float) {
    val u = size.minDimension * 0.055f * rowScale(f.row)   // perspective size by row
    val x = laneX(f.x)
    val y = rowY(groundY, f.row, u)                               // feet
    // Sign that mirrors every horizontal offset below, so player fighters face +x and enemies face
    // -x.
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
    // Body coordinates below are relative to the feet, so negative y is upward.
    translate(left = x, top = y) {
        val speed = 1.15f
        // The stride is driven by distance walked, so legs keep pace with ground covered.
        val phase = f.walked * speed
        // Any positive striking value freezes the stride, bob and arm swing.
        val moving = f.striking <= 0f
        val swing = if (moving) sin(phase) else 0f                 // forward stride angle [rad]
        // abs(cos) peaks when sin is zero, so the body rises by up to 2.5% of h as the legs pass
        // each other.
        val bob = if (moving) 0.025f * (abs(cos(phase)) * h) else 0f // body rides the steps
        val hip = -h * 0.46f - bob
        val shoulder = -h * 0.82f - bob
        val head = -h * 0.93f - bob
        // Legs swing while moving, stay straight while striking.
        for (s in listOf(1f, -1f)) {
            // s flips the swing, so the two legs always move in opposition.
            val a = swing * s
            val hx = s * w * 0.55f
            val kx = hx + a * h * 0.08f                        // knee swings forward
            val ky = hip + h * 0.24f
            val fx = hx + a * h * 0.15f                        // foot overtakes the knee
            // The foot lifts above the ground line in proportion to the swing.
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
        // Angles run clockwise from +x, so 180 to 360 covers the upper half of the head.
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
        bar(Offset(x - w * 1.2f, y - h * 1.15f), w * 2.4f, f.hp / f.maxHp, armor, thin = true)
    }
}
