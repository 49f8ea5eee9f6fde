/*
 * Starts the Compose UI from the launcher activity and draws the bar that sits over a game or
 * About this build. onCreate hands setContent a prebuilt composable held in
 * ComposableSingletonsMainActivity, and GamesApp passes another such composable to GamesTheme.
 * BackBar holds no navigation state: its caller's onBack decides what going back means.
 */
package com.gardeno.androidgames

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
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

/** The launcher activity: the home list, a game or About this build. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The superclass setup has to run before setContent attaches the composition to this
        // activity.
        super.onCreate(savedInstanceState)
        setContent(content = ComposableSingletonsMainActivity.activityContent)
    }
}

@Composable
fun GamesApp() {
    GamesTheme(ComposableSingletonsMainActivity.themedContent)
}

/** The bar over a game or About this build: a back control, then the title. */
@Composable
fun BackBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before clickable so the press ripple keeps the rounded corners, and padding
        // comes after it so the 12 dp margin is part of the tap target.
        Text(
            text = "← Back",
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onBack)
                .padding(12.dp),
            color = muted,
            fontSize = 15.sp,
        )
        // The title directly follows the back control with no spacer, so it stays next to it on
        // the left.
        Text(text = title, color = ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    }
}
