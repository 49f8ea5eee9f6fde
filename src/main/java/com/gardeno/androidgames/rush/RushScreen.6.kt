package com.gardeno.androidgames.rush

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.gardeno.androidgames.blade
import com.gardeno.androidgames.enemy
import com.gardeno.androidgames.muted

// Lays out the gold, age, field and base-HP readouts and the game timer
// in a row of two columns.
@Composable
fun Header(state: RushState, best: Int) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column {
            Text(
                "${state.gold.toInt()} gold",
                color = if (state.gold >= 240f) enemy else blade, fontSize = 22.sp, fontWeight = FontWeight.SemiBold
            )
            // Read once so the count and its colour agree; it turns the enemy colour at 24 or
            // more.
            val bodies = state.bodies(Side.PLAYER)
            Text(
                "age ${state.age} of 5   field $bodies/24",
                color = if (bodies >= 24) enemy else muted, fontSize = 13.sp
            )
        }
        // The weighted spacer pushes the second column to the right edge.
        Spacer(Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
            Text("you ${state.playerBaseHp.toInt()}   them ${state.enemyBaseHp.toInt()}", color = muted, fontSize = 14.sp)
            // Seconds until the enemy's next age step, on a 25 s cycle.
            val nextIn = (25f - state.time % 25f).toInt() + 1
            // With time 24.5 this shows 1, and at time 0 or 25 it shows 26, so the countdown runs
            // from 26 down to 1.
            Text(
                "their age ${state.enemyAge}   next in ${nextIn}s",
                color = if (state.enemyAge > 5) enemy else muted, fontSize = 13.sp
            )
            // A best of zero or less is left out.
            Text(
                "${state.time.toInt()}s" + if (best > 0) "   best ${best}s" else "",
                color = muted, fontSize = 12.sp
            )
        }
    }
}
