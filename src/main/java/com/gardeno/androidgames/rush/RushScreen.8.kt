package com.gardeno.androidgames.rush

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeno.androidgames.Blade
import com.gardeno.androidgames.Ink
import com.gardeno.androidgames.Line
import com.gardeno.androidgames.Muted
import com.gardeno.androidgames.Panel
import com.gardeno.androidgames.Records

@Composable
fun TroopButton(troop: Troop, state: RushState, modifier: Modifier, onBuy: () -> Unit) {
    val afford = state.canAfford(troop)
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (afford) Panel else Line.copy(alpha = 0.35f))
            .clickable(enabled = afford) { onBuy() }
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(troop.label, color = if (afford) Ink else Muted, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text("${troop.cost}g" + if (troop.squad > 1) "  x${troop.squad}" else "", color = if (afford) Blade else Muted, fontSize = 13.sp)
        Text("beats ${troop.beats.label}", color = Muted, fontSize = 11.sp)
    }
}

private fun resetGame(
    context: Context,
    fallenList: MutableList<Corpse>,
    knownMap: HashMap<Long, Fighter>,
    bestDelegate: MutableIntState,
    wonInDelegate: MutableIntState,
    gameDelegate: MutableState<RushState>,
) {
    // Falls back to 0 when no best time is stored.
    bestDelegate.intValue = Records.get(context, "rush.best.seconds", 0)
    wonInDelegate.intValue = 0
    gameDelegate.value = newRush()
    // Clearing the known fighters stops fighters from the previous game turning into corpses on
    // the first tick.
    fallenList.clear()
    knownMap.clear()
}

private fun drawCanvas(
    fallenList: List<Corpse>,
    measurer: TextMeasurer,
    gameDelegate: MutableState<RushState>,
    clockDelegate: MutableFloatState,
    rowDelegate: MutableIntState,
    scope: DrawScope,
) {
    scope.drawBattle(gameDelegate.value, clockDelegate.floatValue, fallenList, measurer, rowDelegate.intValue)
}

private fun selectRow(rowDelegate: MutableIntState, r: Int) {
    rowDelegate.intValue = r
}

private fun ageUp(gameDelegate: MutableState<RushState>) {
    gameDelegate.value = advanceAge(gameDelegate.value)
}

private fun deployTroop(troop: Troop, gameDelegate: MutableState<RushState>, rowDelegate: MutableIntState) {
    gameDelegate.value = deploy(gameDelegate.value, troop, rowDelegate.intValue)
}

/** Spot deaths (fighters that vanished since before the tick) and animate the corpses out. */
fun collectFallen(
    before: RushState,
    after: RushState,
    knownMap: HashMap<Long, Fighter>,
    fallenList: MutableList<Corpse>,
    dt: Float,
) {
    val alive = after.fighters.mapTo(HashSet()) { it.id }
    // Every fighter seen before the tick is recorded, so any id missing afterwards becomes a
    // corpse; fighters that appear and vanish within one tick are never recorded.
    before.fighters.forEach { knownMap[it.id] = it }
    val gone = knownMap.keys.filter { it !in alive }
    gone.forEach { id ->
        val f = knownMap.remove(id) ?: return@forEach
        fallenList.add(Corpse(f.side, f.troop, f.row, f.age, f.x, 1.6f))
    }
    // This also ages corpses added this tick, so each lasts 1.6 units of dt minus one tick.
    fallenList.forEach { it.life -= dt }
    fallenList.removeAll { it.life <= 0f }
    // Corpses are appended, so index 0 is the oldest; at most 40 remain.
    while (fallenList.size > 40) fallenList.removeAt(0)
}

private fun pickRow(onPick: (Int) -> Unit, r: Int) = onPick(r)

private fun onAgeClick(onAdvance: () -> Unit) = onAdvance()

/** Integer hash mapped to a float in [0, 1). */
fun noise(i: Int): Float {
    // Int multiplication wraps on overflow, which mixes the bits.
    var h = i * -0x3d4d51cb
    h = h xor (h ushr 15)
    h *= 0x5bd1e995
    h = h xor (h ushr 13)
    // Masking the sign bit keeps the modulo non-negative; e.g. h = 250000 gives 50000 / 100000 =
    // 0.5.
    return ((h and Int.MAX_VALUE) % 100_000) / 100_000f
}

/** Depth per lane: front larger & brighter. */
fun rowScale(row: Int) = 0.82f + row * 0.11f

/** Ground line per lane: back rows sit higher up the slope. */
fun DrawScope.rowY(groundY: Float, row: Int, u: Float) = groundY + (row - 1) * u * 1.15f

/**
 * Row 0 gives 0.72 and row 2 gives 1.0.
 */
fun rowFade(row: Int) = 0.72f + row * 0.14f

fun bodyHeight(u: Float, t: Troop): Float = u * when (t) {
    Troop.RUNNER -> 1.55f
    Troop.ARCHER -> 1.7f
    Troop.BRUTE -> 2.2f
}

fun bodyWidth(u: Float, t: Troop): Float = u * when (t) {
    Troop.RUNNER -> 0.4f
    Troop.ARCHER -> 0.42f
    Troop.BRUTE -> 0.62f
}
