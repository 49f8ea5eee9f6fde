package com.gardeno.androidgames.flux

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Placeholder mark for Flux (no art was supplied): one solid disc in the given colour. */
fun DrawScope.fluxMark(color: Color) {
    drawCircle(color = color, radius = size.minDimension * 0.42f)
}
