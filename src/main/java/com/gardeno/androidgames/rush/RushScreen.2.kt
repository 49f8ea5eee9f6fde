package com.gardeno.androidgames.rush

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import com.gardeno.androidgames.blade
import com.gardeno.androidgames.enemy
import com.gardeno.androidgames.player
import kotlin.math.sin

val MoonColor = Color(0xFF3B455C)
val NightTop = Color(0xFF090C14)
val NightLow = Color(0xFF1B1A28)
val Haze = Color(0xFF272534)

/** Lueur pulsante le long de la ligne sélectionnée. */
fun DrawScope.drawSelectedRow(groundY: Float, unit: Float, selected: Int, clock: Float) {
    val u = unit * rowScale(selected)
    val y = rowY(groundY, selected, u)
    // The pulse alpha swings between 0.2 and 0.5.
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
    for (i in 0 until 90) {
        val horizon = noise(i * 3 + 1)
        val x = noise(i * 3) * size.width
        // Plus les étoiles sont basses, plus elles s'effacent dans la brume.
        val y = horizon * horizon * groundY * 0.85f
        // Adding i offsets each star's phase, so they don't twinkle together. The factor ranges
        // from 0.05 to 0.65.
        val twinkle = 0.35f + 0.3f * sin(clock * 0.8f + i)
        // The same noise value as the radius, so larger stars are also brighter. Low stars lose up
        // to 70 % of their alpha.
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
    // This is drawn after the disc so it cuts the disc into a crescent.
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
    // t runs from 0 to 1 as life drops from 0.9 to 0. Any life above 0.9 still gives t = 0.
    val t = 1f - (c.life / 0.9f).coerceIn(0f, 1f)
    val u = size.minDimension * 0.055f * rowScale(c.row)
    // Fading by 1 − t² keeps the label bright early on, for example 0.75 at t = 0.5. Enemy gains
    // are capped at 45 % opacity.
    val alpha = (1f - t * t).coerceIn(0f, 1f) * (if (c.side == Side.PLAYER) 1f else 0.45f)
    val color = if (c.side == Side.PLAYER) blade else enemy
    val style = TextStyle(
        color = color.copy(alpha = alpha),
        fontSize = (u * 0.55f).toSp(),
        fontWeight = FontWeight.SemiBold,
    )
    val label = "+${c.amount}"
    val result = measurer.measure(label, style)
    val x = laneX(c.x) - result.size.width / 2f
    // Over its life the label rises 1.3 u above its start point, which is 2.1 u over the row.
    val y = rowY(groundY, c.row, u) - u * 2.1f - t * u * 1.3f
    drawText(measurer, label, Offset(x, y), style)
}

/** Corps qui bascule au sol puis s'efface. */
fun DrawScope.drawCorpse(c: Corpse, groundY: Float) {
    val unit = size.minDimension * 0.055f
    val u = unit * rowScale(c.row)
    val x = laneX(c.x)
    val y = rowY(groundY, c.row, u)
    val s = c.life / 1.6f
    val t = 1f - s.coerceIn(0f, 1f)
    // La bascule est finie bien avant l'effacement.
    val fall = (t * 3.5f).coerceAtMost(1f)
    val alpha = (1f - t).coerceIn(0f, 1f) * rowFade(c.row) * 0.8f
    // Player and enemy corpses tip in opposite directions.
    val dir = if (c.side == Side.PLAYER) 1f else -1f
    val color = (if (c.side == Side.PLAYER) player else enemy).copy(alpha = alpha * 0.75f)
    val w = bodyWidth(u, c.troop)
    val h = bodyHeight(u, c.troop)
    // Quasi à plat.
    val angle = 82f * dir * fall
    // Rotating about the feet and then translating there puts the local origin at the feet, so the
    // body below is drawn relative to them and tips over around them.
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
