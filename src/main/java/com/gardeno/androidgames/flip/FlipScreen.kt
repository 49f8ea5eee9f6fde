/*
 * A Compose screen for a grid puzzle: it keeps one FlipState, loaded from the stored level, and
 * draws it as a header plus a square board. Each cell tap is passed to the state's tap and the
 * returned state replaces the old one, which redraws both the header and the board. The level is
 * written back to storage whenever it changes.
 */
package com.gardeno.androidgames.flip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeno.androidgames.Records
import com.gardeno.androidgames.ink
import com.gardeno.androidgames.lamp
import com.gardeno.androidgames.muted
import com.gardeno.androidgames.panel

@Composable
fun FlipScreen() {
    val context = LocalContext.current
    // The state is built only once from the stored "flip.level" value, with 1 passed as the
    // fallback. remember keeps the live state across recompositions instead of reading storage
    // again.
    var state by remember { mutableStateOf(newFlip(Records.get(context, "flip.level", 1))) }
    // Persist the current level whenever it changes
    LaunchedEffect(state.level) { Records.put(context, "flip.level", state.level) }

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // When solved, the header names the next level, so a solved level 3 reads "tap for level
        // 4".
        Text(
            if (state.solved) "Clear — tap for level ${state.level + 1}" else "Level ${state.level}",
            color = if (state.solved) lamp else ink,
            fontSize = 22.sp
        )
        Text("${state.moves} taps · par ${state.par}", color = muted, fontSize = 14.sp)
        // The weighted spacer takes up the free height, which pushes the board to the bottom while
        // the texts stay at the top.
        Spacer(Modifier.weight(1f))
        Board(state) { cell -> state = state.tap(cell) }
    }
}

@Composable
fun Board(state: FlipState, onTap: (Cell) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Rows go by y and columns by x, so each cell is built as Cell(x, y).
        for (y in 0 until size) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for (x in 0 until size) {
                    val cell = Cell(x, y)
                    // weight(1f) gives the cells equal shares of the row after the 6dp gaps, and
                    // aspectRatio(1f) makes each cell as tall as it is wide. Because clip comes
                    // before clickable, the tap ripple stays inside the rounded corners.
                    Column(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (cell in state.lit) lamp else panel)
                            .clickable { onTap(cell) }
                    ) {}
                }
            }
        }
    }
}
