package com.gardeno.androidgames.rush

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.gardeno.androidgames.enemy
import com.gardeno.androidgames.line

/** The Rush mark: three streets, the player's units on the left and the enemy's on the right. */
fun DrawScope.rushMark(color: Color) {
    val rows = 3
    val rowH = size.height * 0.16f
    // Three streets and two gaps fill the height exactly: at height 100 each gap is 16 and each
    // street is (100 - 32) / 3 ≈ 22.7.
    val streetH = (size.height - rowH * (rows - 1)) / rows
    // With 1.15 spacing, two of mine end at 0.3655 of the width and two foes start at 0.6345, so
    // the sides never overlap.
    val unitW = size.width * 0.17f
    repeat(rows) { r ->
        val y = r * (streetH + rowH)
        // territory street
        drawRoundRect(
            color = line.copy(alpha = 0.55f),
            topLeft = Offset(0f, y + streetH * 0.35f),
            size = Size(size.width, streetH * 0.3f),
            cornerRadius = CornerRadius(streetH * 0.15f),
        )
        // the middle street has 1 of mine against 2 foes, the others 2 of mine against 1 foe
        val mine = if (r == 1) 1 else 2
        val foes = if (r == 1) 2 else 1
        repeat(mine) { u ->
            drawRoundRect(
                color = color,
                topLeft = Offset(u * unitW * 1.15f, y),
                size = Size(unitW, streetH),
                cornerRadius = CornerRadius(unitW * 0.3f),
            )
        }
        // the foes line up from the right edge
        repeat(foes) { f ->
            val x = size.width - unitW - f * unitW * 1.15f
            drawRoundRect(
                color = enemy,
                topLeft = Offset(x, y),
                size = Size(unitW, streetH),
                cornerRadius = CornerRadius(unitW * 0.3f),
            )
        }
    }
}
