package com.gardeno.androidgames.swarm

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Placeholder mark for Swarm (no art was supplied): one solid triangle in the given colour. */
fun DrawScope.swarmMark(color: Color) {
    val triangle = Path().apply {
        moveTo(size.width * 0.5f, size.height * 0.08f)
        lineTo(size.width * 0.92f, size.height * 0.9f)
        lineTo(size.width * 0.08f, size.height * 0.9f)
        close()
    }
    drawPath(triangle, color)
}
