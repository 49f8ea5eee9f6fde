package com.gardeno.androidgames.rush

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.withFrameNanos
import com.gardeno.androidgames.Records
import com.gardeno.androidgames.blade
import com.gardeno.androidgames.enemy
import com.gardeno.androidgames.muted

@Composable
fun RushScreen() {
    val context = LocalContext.current
    var state by remember { mutableStateOf(newRush()) }
    var clock by remember { mutableFloatStateOf(0f) } // seconds since the screen opened; passed to the field drawing
    var row by remember { mutableIntStateOf(1) } // row where new troops come in
    // best fight time holds the *lowest* stored value (0 = no clear yet)
    var best by remember { mutableIntStateOf(Records.get(context, "rush.best.seconds", 0)) }
    var wonIn by remember { mutableIntStateOf(0) } // whole seconds of the fight just won (fed by the side effect)

    // scratch collections kept across frames
    val fallen = remember { ArrayList<Troop>() }
    val seen = remember { HashMap<Troop, Boolean>() }
    val textMeasurer = rememberTextMeasurer()

    // when a fight is won, record its time via a side effect
    LaunchedEffect(state.outcome) {
        // This effect reruns on every outcome change, but only a change to WON records a time.
        if (state.outcome == Outcome.WON) {
            // toInt truncates, so 37.9s is recorded as 37.
            wonIn = state.time.toInt()
            // keep the lowest whole-second time
            Records.keepLowest(context, "rush.best.seconds", wonIn)
        }
    }

    // advance the world each frame and collect the troops that fell
    LaunchedEffect(Unit) {
        // Zero marks "no previous frame", so the first frame only records its timestamp and does
        // not step.
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                if (last != 0L) {
                    // A 2-second stall advances the world by only 0.05s, so the simulation slows
                    // down rather than skipping ahead.
                    val dt = ((now - last) / 1_000_000_000f).coerceAtMost(0.05f) // cap so a pause doesn't jump
                    clock += dt // runs even after a fight ends
                    // The pre-step state is kept so collectFallen can compare it with the new one
                    // to find troops that fell this frame.
                    val before = state
                    state = step(state, dt)
                    collectFallen(before, state, seen, fallen, dt)
                }
                last = now
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
    ) {
        Header(state, best)
        Spacer(Modifier.height(12.dp))

        // the battlefield — fills the space, and is itself tap-to-fight once a fight is over
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(14.dp))
                .clickable(enabled = state.outcome != Outcome.RUNNING, onClick = {
                    best = Records.get(context, "rush.best.seconds", 0)
                    wonIn = 0
                    fallen.clear()
                    seen.clear()
                    state = newRush()
                }),
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawField(fallen, textMeasurer, state, clock, row, this)
            }
            // the end-of-fight result (hidden mid-fight), over the field
            if (state.outcome != Outcome.RUNNING) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        if (state.outcome == Outcome.WON) "Their keep is down." else "Your keep is down.",
                        color = if (state.outcome == Outcome.WON) blade else enemy,
                        fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                    )
                    if (state.outcome == Outcome.WON) {
                        // best still holds the record read before this fight, because it is only
                        // reloaded on the restart tap. With best 40, a win in 45 shows "in 45s
                        // best 40s", while a win in 38 shows "in 38s — best yet". A tie at 40
                        // shows the first form. A first clear, with best 0, always shows "best
                        // yet".
                        val msg = if (best > 0 && wonIn >= best) "in ${wonIn}s   best ${best}s" else "in ${wonIn}s — best yet"
                        Text(msg, color = blade, fontSize = 15.sp)
                    }
                    Text("tap to fight again", color = muted, fontSize = 14.sp)
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // the placement control — picks the row new troops come in on
        RowPicker(state, row) { row = it }
        Spacer(Modifier.height(10.dp))

        // advance to the next age
        AgeButton(state) { state = advanceAge(state) }

        Spacer(Modifier.height(10.dp))
        // one button per troop type, side by side
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (t in Troop.entries) {
                // Each troop is hired on the currently picked row, which is not reset when a new
                // fight starts.
                TroopButton(t, state, Modifier.weight(1f)) { state = hire(state, t, row) }
            }
        }
    }
}
