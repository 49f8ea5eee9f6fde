/*
 * Runs an idle delivery game on one Compose screen. A frame loop keeps replacing the FluxState
 * with the result of step(dt), and taps and the three buy buttons replace it with the results of
 * nudge, buyRate, buySpeed or merge. The canvas turns progress values from 0 to 1 into pixels
 * along a winding road through roadPoint and roadDir, then draws the source, the depot with its
 * delivery ripples, and the carriers. The best tier is read from Records once and saved on every
 * tier change. compact formats money and tierColour picks each tier's hue.
 */
package com.gardeno.androidgames.flux

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeno.androidgames.Records
import com.gardeno.androidgames.blade
import com.gardeno.androidgames.drone
import com.gardeno.androidgames.enemy
import com.gardeno.androidgames.ink
import com.gardeno.androidgames.lamp
import com.gardeno.androidgames.line
import com.gardeno.androidgames.muted
import com.gardeno.androidgames.panel
import com.gardeno.androidgames.peg
import com.gardeno.androidgames.player
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

/**
 * compact appends entry k to a value divided by 1000^k, and the list's size sets where it switches
 * to scientific notation.
 */
val SUFFIXES = listOf("", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp", "Oc", "No", "Dc")

@Composable
fun FluxScreen() {
    val context = LocalContext.current
    // Read once per composition lifetime; 0 is used when nothing has been stored yet.
    var best by remember { mutableIntStateOf(Records.get(context, "flux.best.tier", 0)) }
    // Built from best only on first composition; later changes to best do not rebuild it.
    var state by remember { mutableStateOf(newFlux(best)) }
    var clock by remember { mutableFloatStateOf(0f) }
    // Holds the clock time of each recent delivery. It is a plain list, so editing it does not
    // trigger a redraw; the canvas still sees it because clock and state change on the same frame.
    val pulses = remember { mutableListOf<Float>() }
    var lastDelivered by remember { mutableStateOf(0L) }

    // Keyed on tier, so it runs at first composition and again each time the tier changes.
    LaunchedEffect(state.tier) {
        Records.keepBest(context, "flux.best.tier", state.tier)
        if (state.tier > best) best = state.tier
    }
    // Frame loop: advances the game and records a pulse on every new delivery.
    LaunchedEffect(Unit) {
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                if (last != 0L) {
                    // Caps a step at 50 ms: a 200 ms stall gives dt = 0.05, so a resume never
                    // jumps the game far ahead.
                    val dt = ((now - last) / 1e9f).coerceAtMost(0.05f)
                    clock += dt
                    val next = state.step(dt)
                    // Adds at most one pulse per frame, even if several deliveries landed within
                    // it.
                    if (next.delivered > lastDelivered) {
                        pulses.add(clock)
                        lastDelivered = next.delivered
                    }
                    state = next
                    // Drops pulses older than 0.5 s, the same span drawDepot uses to fade a ripple
                    // to nothing.
                    pulses.removeAll { clock - it > 0.5f }
                }
                last = now
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Header(state, best)
        Spacer(Modifier.height(10.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(14.dp))
                .clickable { state = state.nudge() },
        ) {
            Canvas(Modifier.fillMaxSize()) { drawRoad(state, clock, pulses) }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // Flow shows the road-full warning in place of its rate when rateWasted is set.
            Buy(
                "Flow", "%.1f/s".format(state.rate),
                rateCost(state.rateLevel, state.tier), state.canBuyRate(),
                modifier = Modifier.weight(1f), warn = state.rateWasted,
            ) { state = state.buyRate() }
            Buy(
                "Speed", "%.2f/s".format(state.speed),
                speedCost(state.speedLevel, state.tier), state.canBuySpeed(),
                modifier = Modifier.weight(1f),
            ) { state = state.buySpeed() }
            Buy(
                "Merge",
                if (state.mergeReady()) "tier ${state.tier + 1}" else "road ${(state.load * 100f).toInt()}%",
                mergeCost(state.tier), state.canMerge(),
                modifier = Modifier.weight(1f), accent = tierColour(state.tier + 1),
            ) { state = state.merge() }
        }
        Spacer(Modifier.height(14.dp))
    }
}

fun DrawScope.drawRoad(state: FluxState, clock: Float, pulses: List<Float>) {
    val w = size.width
    val h = size.height

    // Scales x by width and y by height separately, so the road stretches with the canvas's aspect
    // ratio.
    fun px(p: Offset) = Offset(p.x * w, p.y * h)

    drawRect(Color(0xFF0E1014))

    val hue = tierColour(state.tier)
    // Every size below is a multiple of this lane width, which is 8.5% of the canvas width.
    val lane = w * 0.085f

    // The road ribbon: two glow bands and a thin centre line.
    val ribbon = Path()
    // 90 segments, giving 91 sampled points from source to depot.
    val steps = 90
    for (i in 0..steps) {
        val p = px(roadPoint(i.toFloat() / steps))
        if (i == 0) ribbon.moveTo(p.x, p.y) else ribbon.lineTo(p.x, p.y)
    }
    // Two glow bands, 2.5 lanes wide and 55% of that, drawn under a hairline centre line.
    drawPath(ribbon, hue.copy(alpha = 0.06f), style = Stroke(width = lane * 2.5f, cap = StrokeCap.Round))
    drawPath(ribbon, hue.copy(alpha = 0.10f), style = Stroke(width = lane * 2.5f * 0.55f, cap = StrokeCap.Round))
    drawPath(ribbon, line.copy(alpha = 0.35f), style = Stroke(width = 1.2f))

    // Source at the bottom of the road and depot at the top.
    drawSource(px(roadPoint(0f)), hue, lane, state)
    drawDepot(
        center = px(roadPoint(1f)),
        hue = hue, lanes = lane,
        clock = clock, pulses = pulses,
    )

    // Carriers, oriented along the road.
    val r = lane * 0.24f * (1f + 0.07f * state.tier.coerceAtMost(6))
    // The carrier radius grows 7% per tier up to tier 6; at tier 6 it is lane × 0.24 × 1.42.
    for (c in state.carriers) {
        val p = px(roadPoint(c.at))
        val d = roadDir(c.at)
        // (-d.y, d.x) is d turned a quarter-turn, so c.lane shifts a carrier sideways off the
        // centre line by that many lane widths.
        val ox = -d.y * c.lane * lane
        val oy = d.x * c.lane * lane
        val center = Offset(p.x + ox, p.y + oy)
        // A faint tail 2.4 radii long trails behind the carrier, against its direction of travel.
        drawLine(hue.copy(alpha = 0.25f),
            Offset(center.x - d.x * r * 2.4f, center.y - d.y * r * 2.4f),
            center, r * 1.1f, StrokeCap.Round)
        if (state.tier >= 3) drawCircle(hue.copy(alpha = 0.18f), r * 2.4f, center)
        drawCircle(hue, r, center)
        drawCircle(Color.White.copy(alpha = 0.5f), r * 0.38f, center)
    }
}

fun DrawScope.drawSource(center: Offset, hue: Color, lanes: Float, state: FluxState) {
    // The source ring dims when the road is full.
    drawCircle(hue.copy(alpha = 0.10f), lanes * 1.9f, center)
    // A load of 1 or more counts as a full road: the ring dims and a slash is drawn.
    val ringAlpha = if (state.load >= 1f) 0.25f else 0.7f
    drawCircle(hue.copy(alpha = ringAlpha), lanes * 0.95f, center,
        style = Stroke(width = lanes * 0.16f))
    if (state.load >= 1f) {
        // A slash across the source: the road is full.
        drawLine(enemy.copy(alpha = 0.8f),
            Offset(center.x - lanes * 0.6f, center.y - lanes * 0.6f),
            Offset(center.x + lanes * 0.6f, center.y + lanes * 0.6f),
            lanes * 0.14f, StrokeCap.Round)
    }
}

fun DrawScope.drawDepot(
    center: Offset, hue: Color, lanes: Float, clock: Float, pulses: List<Float>,
) {
    // Fresh deliveries ripple out from the depot.
    for (age in pulses) {
        // t is the pulse's age as a fraction of 0.5 s. The ring grows from 1.1 to 3.3 lanes while
        // its alpha and stroke width fall to zero.
        val t = ((clock - age) / 0.5f).coerceIn(0f, 1f)
        drawCircle(hue.copy(alpha = (1f - t) * 0.5f),
            lanes * (2.2f * t + 1.1f), center,
            style = Stroke(width = 0.12f * lanes * (1f - t)))
    }
    drawCircle(hue.copy(alpha = 0.14f), lanes * 2.2f, center)
    drawCircle(Brush.radialGradient(listOf(hue, hue.copy(alpha = 0.25f)), center, lanes * 1.2f),
        lanes * 1.1f, center)
    // Twelve spokes turning slowly with the clock.
    for (spoke in 0 until 12) {
        // The spokes are spaced evenly at 30° apart, and the whole set turns at 0.35 rad per
        // second of clock.
        val a = spoke / 12f * 2f * PI.toFloat() + 0.35f * clock
        drawCircle(Color.Black.copy(alpha = 0.35f), lanes * 0.13f,
            Offset(center.x + cos(a) * lanes * 0.82f, center.y + sin(a) * lanes * 0.82f))
    }
    drawCircle(Color(0xFF0E1014), lanes * 0.42f, center)
    // The core's alpha swings between 0.35 and 0.6, repeating every π/2 seconds because of
    // abs(sin(2·clock)).
    drawCircle(Color.White.copy(alpha = abs(sin(2f * clock)) * 0.25f + 0.35f), lanes * 0.18f, center)
}

@Composable
fun Header(state: FluxState, best: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(compact(state.coins), color = ink, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            Text("${compact(state.income)}/s", color = muted, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("tier ${state.tier}", color = tierColour(state.tier),
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Shows the best tier only while it is higher than the current one.
            Text(
                "road ${state.carriers.size}/$maxCarriers" +
                    if (best > state.tier) "   best $best" else "",
                color = if (state.load > 0.95f) tierColour(state.tier) else muted, fontSize = 12.sp,
            )
        }
    }
}

@Composable
fun Buy(
    label: String, detail: String, price: Double, enabled: Boolean,
    modifier: Modifier = Modifier, accent: Color = ink, warn: Boolean = false, onClick: () -> Unit,
) {
    // A disabled button shows a dimmed background and ignores clicks.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(11.dp))
            .background(if (enabled) panel else panel.copy(alpha = 0.45f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 11.dp),
    ) {
        Text(label, color = if (enabled) accent else muted,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(compact(price), color = if (enabled) ink else muted, fontSize = 12.sp)
        // The warning text replaces the detail line.
        Text(if (warn) "road is full" else detail,
            color = if (warn) enemy else muted, fontSize = 11.sp)
    }
}

/** Short form of big numbers: 1234 → "1.23K"; past the last suffix, scientific notation. */
fun compact(v: Double): String {
    // Below 1000, values under 10 keep one decimal and the rest are truncated, so 532.9 gives
    // "532".
    if (v < 1000) return if (v < 10) String.format("%.1f", v) else v.toInt().toString()
    // Counts thousands: 45,600 has log10 ≈ 4.66, so exp = 1 and the result is "45.6K".
    val exp = (log10(v) / 3).toInt()
    // With 12 suffixes this applies from 1e36 upward.
    if (exp >= SUFFIXES.size) return String.format("%.2e", v)
    val scaled = v / 10.0.pow(exp * 3)
    // Two decimals under 10 and one decimal otherwise, so the text stays about the same length.
    return (if (scaled < 10) "%.2f".format(scaled) else "%.1f".format(scaled)) + SUFFIXES[exp]
}

/** Cycles through seven hues by tier. */
fun tierColour(tier: Int): Color {
    val hues = listOf(
        player, peg, lamp, blade, drone, enemy, Color(0xFF5FC9C0),
    )
    // mod rather than rem keeps negative tiers in 0..6; tier 7 shares tier 0's hue.
    return hues[tier.mod(hues.size)]
}

/** Point on the road for a progress in 0..1, in normalized screen coordinates. */
fun roadPoint(t: Float): Offset {
    // x swings between 0.22 and 0.78 across 1.6 sine periods. y runs from 1 at t = 0 (bottom, the
    // source) to 0 at t = 1 (top, the depot).
    val x = 0.5f + 0.28f * sin(t * 1.6f * 2f * PI.toFloat())
    return Offset(x, 1f - t)
}

/** Unit vector along the road at progress t. */
fun roadDir(t: Float): Offset {
    val eps = 0.001f
    // A central difference over ±0.001 that is clamped at the ends, so at t = 0 and t = 1 it
    // becomes one-sided. The direction is found in normalized coordinates.
    val a = roadPoint((t - eps).coerceAtLeast(0f))
    val b = roadPoint((t + eps).coerceAtMost(1f))
    // The floor on the length keeps the division finite if the two sample points coincide.
    val len = hypot(b.x - a.x, b.y - a.y).coerceAtLeast(0.0001f)
    return Offset((b.x - a.x) / len, (b.y - a.y) / len)
}
