package com.gardeno.androidgames.rush

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeno.androidgames.Blade
import com.gardeno.androidgames.Enemy
import com.gardeno.androidgames.Ink
import com.gardeno.androidgames.Muted
import com.gardeno.androidgames.Panel
import com.gardeno.androidgames.Player

/**
 * Index order is the row index: 0 is far, 1 mid, 2 near.
 */
val ROW_NAMES = listOf("far", "mid", "near")

/** Une case par row : son nom, puis les corps du joueur contre les corps ennemis. Un tap
 * sur la case choisit cette row via onPick. */
@Composable
fun RowPicker(state: RushState, selected: Int, onPick: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The bound 3 must match the size of ROW_NAMES, since r indexes it.
        for (r in 0 until 3) {
            val bodies = state.bodies(Side.PLAYER, r)
            val enemyBodies = state.bodies(Side.ENEMY, r)
            // A selected value outside 0..2 leaves no row highlighted.
            val isSelected = r == selected
            // Clip comes before background so the fill keeps the rounded corners, and clickable
            // comes before padding so the padding area is tappable too.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) Blade.copy(alpha = 0.20f) else Panel)
                    .clickable { onPick(r) }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    ROW_NAMES[r],
                    color = if (isSelected) Ink else Muted,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                )
                Row {
                    Text("$bodies", color = Player, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(" v ", color = Muted, fontSize = 11.sp)
                    // The enemy count turns to the enemy colour only when this row has enemy
                    // bodies and the player has none; otherwise it stays muted.
                    Text(
                        "$enemyBodies",
                        color = if (enemyBodies > 0 && bodies == 0) Enemy else Muted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
