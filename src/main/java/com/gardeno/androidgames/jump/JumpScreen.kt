package com.gardeno.androidgames.jump

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import com.gardeno.androidgames.ink
import com.gardeno.androidgames.lamp
import com.gardeno.androidgames.line
import com.gardeno.androidgames.muted
import com.gardeno.androidgames.panel
import com.gardeno.androidgames.peg

/** Gap between holes, in dp. The whole board scales with the available width. */
val GAP = 6.dp

/**
 * Status line, hint, the cross board and the Undo / Restart controls, all driven
 * by one state value.
 */
@Composable
fun JumpScreen() {
    var state by remember { mutableStateOf(newJump()) }

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = when {
                state.won -> "One peg left. That is the whole game."
                state.over -> "No moves left."
                else -> "${state.remaining} pegs"
            },
            color = if (state.won) peg else ink,
            fontSize = 22.sp,
        )
        Text(state.hint(), color = muted, fontSize = 14.sp)

        // Takes the spare height, pushing the board and controls to the bottom.
        Spacer(Modifier.weight(1f))

        // Every tap replaces the whole state; nothing is mutated in place.
        Board(state) { state = state.tap(it) }

        Spacer(Modifier.height(14.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Disabled rather than hidden while no move has been made.
            Control("Undo", state.moves > 0, Modifier.weight(1f)) { state = state.undo() }
            Control("Restart", state.moves > 0, Modifier.weight(1f)) { state = newJump() }
        }
    }
}

/**
 * The 7x7 grid of holes with the pegs drawn on top. When the state carries a
 * [Playback], the moving peg slides between its start and end holes and the
 * jumped peg fades out (or back in, when reversed).
 */
@Composable
fun Board(state: JumpState, onTap: (Hole) -> Unit) {
    // Landing rings appear only while a peg is selected; with nothing selected the list is empty.
    val legal = state.selected?.let { state.landings(it) } ?: emptyList()

    // The playback currently on screen; cleared once its animation ends.
    var shown by remember { mutableStateOf<Playback?>(null) }
    // Fraction of the current move played, from 0 to 1.
    val progress = remember { Animatable(0f) }
    // Keyed on the playback, so a new move cancels the running animation and starts this one.
    // Clearing shown afterwards hands the holes back to the resting pegs.
    LaunchedEffect(state.playback) {
        shown = state.playback
        if (shown == null) return@LaunchedEffect
        // Restart from 0 so each move plays in full, even though the previous one finished at 1.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(160, easing = FastOutSlowInEasing))
        shown = null
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Seven cells and six gaps fill the width. At 360dp, (360 - 36) / 7 ≈ 46.3dp per cell and
        // step ≈ 52.3dp.
        val cell = (maxWidth - GAP * 6) / 7
        val step = cell + GAP

        // The static grid: holes only. Pegs are drawn on top below.
        Column(verticalArrangement = Arrangement.spacedBy(GAP)) {
            for (row in 0 until 7) {
                Row(horizontalArrangement = Arrangement.spacedBy(GAP)) {
                    for (col in 0 until 7) {
                        val hole = Hole(col, row)
                        // Corners outside the cross keep their slot as blank space so the rows
                        // stay aligned.
                        if (!hole.onBoard()) {
                            Spacer(Modifier.size(cell))
                            continue
                        }
                        HoleCell(cell, landing = hole in legal) { onTap(hole) }
                    }
                }
            }
        }

        // Read into a local once so the checks below see one consistent value.
        val playback = shown
        val move = playback?.move
        // Holes whose pegs are animated while this plays back; their resting
        // rendering below is suppressed.
        val flying = when {
            move == null -> emptySet()
            // Pegs in state.pegs at these holes are drawn by the animation instead. Forward, the
            // peg arrives at move.to. Reversed, it returns to move.from and the jumped peg
            // reappears at move.over.
            playback.reversed -> setOf(move.from, move.over)
            else -> setOf(move.to)
        }

        // Resting pegs.
        for (hole in state.pegs) {
            if (hole in flying) continue
            PegAt(
                cell, x = step * hole.x, y = step * hole.y,
                colour = if (hole == state.selected) lamp else peg,
            )
        }

        // The move itself.
        if (move != null) {
            // Reversed playback runs the same move backwards, from move.to to move.from.
            val start = if (playback.reversed) move.to else move.from
            val end = if (playback.reversed) move.from else move.to
            val t = progress.value

            // Drawn after the resting pegs so the moving one stays on top.
            PegAt(
                cell,
                x = lerp(step * start.x, step * end.x, t),
                y = lerp(step * start.y, step * end.y, t),
                colour = peg,
            )
            // The jumped peg fades out (or back in, reversed) in place.
            PegAt(cell, x = step * move.over.x, y = step * move.over.y,
                colour = peg, alpha = if (playback.reversed) t else 1f - t)
        }
    }
}

/** One board hole: tappable, with a target ring while the selected peg can land here. */
@Composable
fun HoleCell(size: Dp, landing: Boolean, onTap: () -> Unit) {
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(10.dp))
            .background(panel)
            .clickable(onClick = onTap),
        contentAlignment = Alignment.Center,
    ) {
        if (!landing) return@Box
        Box(
            Modifier
                .fillMaxSize()
                .padding(10.dp)
                .clip(CircleShape)
                .border(2.dp, peg, CircleShape),
        )
    }
}

@Composable
fun Control(label: String, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val colour = if (enabled) ink else muted
    Text(
        text = label,
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(panel)
            .border(1.dp, line, RoundedCornerShape(14.dp))
            .let { if (enabled) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 18.dp, vertical = 14.dp),
        color = colour,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}

/** A peg drawn at an offset (x, y) on the board — a positioned circle, so it can
 *  move continuously between holes. */
@Composable
fun PegAt(size: Dp, x: Dp, y: Dp, colour: Color, alpha: Float = 1f) {
    Box(
        Modifier
            .offset(x = x, y = y)
            .size(size)
            .padding(6.dp)
            .alpha(alpha)
            .clip(CircleShape)
            .background(colour),
    )
}
