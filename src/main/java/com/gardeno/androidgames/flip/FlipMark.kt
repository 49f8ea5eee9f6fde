/*
 * Draws a three-by-three grid of rounded squares across the draw area's width, with the middle row
 * and column in the given colour and the other cells in line.
 */
package com.gardeno.androidgames.flip

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.gardeno.androidgames.line

fun DrawScope.flipMark(color: Color) {
    val cells = 3
    val gap = size.width * 0.13f
    // Three cells and two gaps fill the width: at width 100, gap is 13 and each cell is (100 − 26)
    // / 3 ≈ 24.7.
    val cell = (size.width - gap * (cells - 1)) / cells

    for (row in 0 until cells) {
        for (column in 0 until cells) {
            // The middle row and column together light five cells in a plus.
            val lit = row == 1 || column == 1
            drawRoundRect(
                color = if (lit) color else line,
                topLeft = Offset(column * (cell + gap), row * (cell + gap)),
                size = Size(cell, cell),
                cornerRadius = CornerRadius(cell * 0.30f),
            )
        }
    }
}
