package com.gardeno.androidgames.grid

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.gardeno.androidgames.enemy
import com.gardeno.androidgames.line

/**
 * The grid game's mark: a 3×3 grid of rounded cells, the given colour in the
 * middle, an enemy in the top-right corner and the rest in the line colour.
 */
fun DrawScope.gridMark(color: Color) {
    val count = 3
    // With a width of 100, gap is 13 and cell is (100 − 26) / 3 ≈ 24.67, so three cells and two
    // gaps fill the width.
    val gap = size.width * 0.13f
    val cell = (size.width - gap * (count - 1)) / count
    // Rows use the width-based step too, so the mark covers a square as wide as the canvas.
    for (row in 0 until count) {
        for (col in 0 until count) {
            val active = when {
                row == 1 && col == 1 -> color
                row == 0 && col == 2 -> enemy
                else -> line
            }
            drawRoundRect(
                color = active,
                topLeft = Offset(col * (cell + gap), row * (cell + gap)),
                size = Size(cell, cell),
                cornerRadius = CornerRadius(cell * 0.3f),
            )
        }
    }
}
