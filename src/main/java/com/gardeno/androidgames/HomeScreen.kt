/*
 * Renders the home screen as one scrolling list: a title, a tappable card per catalog entry, an
 * update card only when a release is passed in, an about row and a footer line. The screen keeps
 * no state of its own. Each tap goes to a callback supplied by the caller, so navigation and
 * downloading are handled outside this code. Each entry's icon is drawn by handing the canvas draw
 * scope to that entry's own mark function.
 */
package com.gardeno.androidgames

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The PoC catalog — one row per game, plus the occasional update prompt. */
@Composable
fun HomeScreen(
    catalog: List<Poc>,
    update: Updates.Release?,
    onDownloadUpdate: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpen: (Poc) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text(
                text = "PoC Lab",
                color = ink,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Keying rows by id ties each row to its entry when the catalog is reordered, so ids must
        // be unique. LazyColumn throws on duplicate keys.
        items(catalog, key = { it.id }) { poc -> PocRow(poc) { onOpen(poc) } }

        // A null release leaves the update card out entirely, so the about row moves up directly
        // under the last game.
        if (update != null) item { UpdateRow(update, onDownloadUpdate) }

        item { SettingsRow(onOpenSettings) }

        item {
            Text(
                text = "source.example/games",
                modifier = Modifier.padding(16.dp),
                color = dim,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
fun PocRow(poc: Poc, onOpen: () -> Unit) {
    // Clipping comes before background and clickable so the fill and the press ripple both follow
    // the rounded corners. Padding is applied last, so the 16 dp margin is still inside the
    // tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(panel)
            .border(1.dp, line, RoundedCornerShape(18.dp))
            .clickable(onClick = onOpen)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mark function receives this DrawScope as its first argument, along with poc.icon.
        // clipToBounds keeps anything it draws inside the 44 dp square.
        Canvas(modifier = Modifier.size(44.dp).clipToBounds()) { poc.mark(this, poc.icon) }
        Column(modifier = Modifier.padding(start = 16.dp)) {
            Text(text = poc.name, color = ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            Text(
                text = poc.note,
                modifier = Modifier.padding(top = 4.dp),
                color = muted,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
fun UpdateRow(release: Updates.Release, onDownload: () -> Unit) {
    // Unlike PocRow, this card has a border but no panel background, and its whole area, including
    // the padding, triggers the download callback.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, line, RoundedCornerShape(18.dp))
            .clickable(onClick = onDownload)
            .padding(16.dp),
    ) {
        Text(
            text = "Version ${release.versionName} is out",
            color = ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = "Tap to install it",
            modifier = Modifier.padding(top = 4.dp),
            color = muted,
            fontSize = 13.sp,
        )
    }
}

@Composable
fun SettingsRow(onOpen: () -> Unit) {
    // The row is a single Text whose modifier chain makes it clickable, with the padding inside
    // the touch area.
    Text(
        text = "About this build",
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onOpen)
            .padding(16.dp),
        color = muted,
        fontSize = 13.sp,
    )
}
