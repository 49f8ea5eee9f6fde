package com.gardeno.androidgames.rush

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import com.gardeno.androidgames.blade
import com.gardeno.androidgames.ink
import com.gardeno.androidgames.line
import com.gardeno.androidgames.muted

// Button that advances the player to the next age, showing its cost.
@Composable
fun AgeButton(state: RushState, onAdvance: () -> Unit) {
    // A null cost is treated as the final age, so both labels switch to their end-of-ages text.
    val cost = state.nextAgeCost
    // This one flag drives the click handler, the background and both text colours, so a disabled
    // button looks muted and ignores taps.
    val enabled = state.canAdvance()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (enabled) blade.copy(alpha = 0.22f) else line.copy(alpha = 0.3f))
            .clickable(enabled = enabled, onClick = { onAdvance() })
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (cost == null) "Last age reached" else "Advance to age ${state.age + 1}",
            color = if (enabled) ink else muted,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Takes all leftover width, pushing the cost label to the row's right edge.
        Spacer(Modifier.weight(1f))
        // A cost of 300 reads "300g   +25% on new troops".
        Text(
            if (cost == null) "every age banked" else "${cost}g   +25% on new troops",
            color = if (enabled) blade else muted,
            fontSize = 12.sp
        )
    }
}
