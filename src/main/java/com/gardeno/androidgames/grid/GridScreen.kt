/*
 * Draws a grid game in Compose and routes taps into its state. GridScreen keeps one GameState in
 * remembered state, built by newGame from the best read under "grid.best" with 1 passed as the
 * fallback, and hands best back to Records whenever it changes. Board lays out an 8 by 8 grid of
 * Cell composables, each coloring itself from that state and reporting its own Pos when tapped.
 * GridScreen then replaces the state with a restarted or moved one, which recomposes the screen.
 */
package com.gardeno.androidgames.grid

import android.content.Context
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
import androidx.compose.foundation.layout.size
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
import com.gardeno.androidgames.enemy
import com.gardeno.androidgames.ink
import com.gardeno.androidgames.line
import com.gardeno.androidgames.muted
import com.gardeno.androidgames.panel
import com.gardeno.androidgames.player

@Composable
fun GridScreen() {
    val context: Context = LocalContext.current
    // remember keeps the state across recompositions, so the stored best is read only when the
    // screen first enters composition.
    var state by remember { mutableStateOf(newGame(Records.get(context, "grid.best", 1))) }
    // Keyed on best, the effect runs on first composition and again only when best changes, so
    // keepBest also receives the starting value.
    LaunchedEffect(state.best) { Records.keepBest(context, "grid.best", state.best) }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Order matters: a dead player with lives left gets the retry text, and a dead player with
        // no lives left falls through to game over.
        val status = when {
            state.dead && state.lives > 0 -> "Dead — tap to retry level ${state.level}"
            state.dead -> "Game over — tap to start over"
            else -> "Level ${state.level}"
        }
        Text(status, color = if (state.dead) enemy else ink, fontSize = 22.sp)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("best ${state.best}", color = muted, fontSize = 14.sp)
            Spacer(Modifier.size(10.dp))
            Lives(state.lives)
        }
        // The weighted spacer takes the leftover height, which pushes the board to the bottom of
        // the column.
        Spacer(Modifier.weight(1f))
        // A tap after death restarts; otherwise it is a move attempt toward the tapped cell.
        Board(state, onTap = { target ->
            state = if (state.dead) state.restart() else state.move(target)
        })
    }
}

@Composable
fun Lives(lives: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        // Exactly three pips are drawn, and pip i is filled while i < lives. With 2 lives, pips 0
        // and 1 are filled; a count above three still shows three.
        repeat(3) { i ->
            Column(
                modifier = Modifier.size(10.dp).clip(RoundedCornerShape(3.dp))
                    .background(if (i < lives) player else panel),
            ) {}
        }
    }
}

@Composable
fun Board(state: GameState, onTap: (Pos) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // y selects the row and x the column, so y grows downward on screen.
        for (y in 0 until 8) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (x in 0 until 8) {
                    val p = Pos(x, y)
                    // Equal weights split the row width among the eight cells after the 3 dp gaps,
                    // and aspectRatio in Cell then makes each cell square.
                    Cell(p, state, Modifier.weight(1f)) { onTap(p) }
                }
            }
        }
    }
}

@Composable
fun Cell(cell: Pos, state: GameState, modifier: Modifier, onTap: () -> Unit) {
    // While dead, no cell is highlighted; otherwise cells at distance 1 from the player are marked
    // as candidate moves.
    val reachable = !state.dead && distance(state.player, cell) == 1
    // Checks run top to bottom, so an enemy cell next to the player shows the enemy color rather
    // than the reachable highlight.
    val color = when {
        cell == state.player -> player
        cell in state.enemies -> enemy
        reachable -> line
        else -> panel
    }
    // Every cell is clickable, not only highlighted ones, so every tap is passed on unfiltered.
    Column(
        modifier = modifier.aspectRatio(1f).clip(RoundedCornerShape(6.dp))
            .background(color).clickable(onClick = onTap),
    ) {}
}
