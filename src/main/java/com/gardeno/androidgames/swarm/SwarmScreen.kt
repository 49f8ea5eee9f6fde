/*
 * A Compose screen for the swarm round: a frame loop repeatedly replaces the whole SwarmState with
 * the result of step, and a pointer handler calls send once on touch and keeps `holding` set so
 * the loop sends more. The gesture handler and the frame loop share `state`, `holding`, `fallen`
 * and `seen`. After each step, collectFallen diffs the old and new states to turn vanished bodies
 * into fading husks. drawField maps a fixed 100 by 190 unit field onto the canvas and paints the
 * layers back to front. Records supplies the best time on start and on restart, and is given the
 * time of a win.
 */
package com.gardeno.androidgames.swarm

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardeno.androidgames.Records
import com.gardeno.androidgames.drone
import com.gardeno.androidgames.enemy
import com.gardeno.androidgames.ink
import com.gardeno.androidgames.muted

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * Field palette: ground, lit ground, rock faces and their lit side, and shell fire.
 */
private val Dirt = Color(0xFF14161B)
private val DirtLit = Color(0xFF1B1F26)
private val Stone = Color(0xFF343B46)
private val StoneLit = Color(0xFF454E5C)
private val Fire = Color(0xFFF0A44E)

@Composable
fun SwarmScreen() {
    val context = LocalContext.current
    // Every send and step returns a new value that is assigned here, so each assignment triggers a
    // recomposition.
    var state by remember { mutableStateOf(newSwarm()) }
    var clock by remember { mutableFloatStateOf(0f) }
    // A best of 0 means no record: the header then shows "no record yet", and the win note treats
    // any time as the best yet.
    var best by remember { mutableIntStateOf(Records.get(context, "swarm.best.seconds", 0)) }
    var wonIn by remember { mutableIntStateOf(0) }
    var holding by remember { mutableStateOf(false) }
    // A plain list rather than observable state; it is repainted because the Canvas also reads
    // `state` and `clock`, which change every frame.
    val fallen = remember { ArrayList<Fallen>() }
    // Last known copy of each body, to detect falls vs arrivals.
    val seen = remember { HashMap<Long, Body>() }

    // Keyed on the outcome, so this runs once per outcome change, not every frame. `best` is not
    // refreshed here, so the win overlay compares against the record from before this round.
    LaunchedEffect(state.outcome) {
        if (state.outcome == Outcome.WON) {
            wonIn = state.time.toInt()
            Records.keepLowest(context, "swarm.best.seconds", wonIn)
        }
    }

    LaunchedEffect(Unit) {
        // A `last` of 0 marks the first frame, which only stores its timestamp and runs no step.
        var last = 0L
        var spill = 0f
        while (true) {
            withFrameNanos { now ->
                if (last != 0L) {
                    // Nanoseconds become seconds, capped at 0.05, so a 200 ms stall advances the
                    // game by only 50 ms.
                    val dt = ((now - last) / 1_000_000_000f).coerceAtMost(0.05f)
                    clock += dt
                    // Pour at ~12 launches/s while the finger rests on the field.
                    if (holding) {
                        // Fractions carry between frames: at 16 ms per frame each adds 0.192, so a
                        // send fires about every fifth or sixth frame.
                        spill += dt * 12f
                        while (spill >= 1f) {
                            spill -= 1f
                            state = state.send()
                        }
                    } else {
                        // Releasing the finger drops partial progress, so the next hold starts its
                        // count from zero.
                        spill = 0f
                    }
                    // The pre-step state must be captured after any sends, so bodies sent this
                    // frame are present in both states and are not mistaken for losses.
                    val before = state
                    state = state.step(dt)
                    collectFallen(before, state, seen, fallen, dt)
                }
                last = now
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Header(state, best)
        Spacer(Modifier.height(10.dp))

        // pointerInput is keyed on the outcome, so its gesture loop restarts whenever the round
        // ends or a new one begins.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(14.dp))
                .pointerInput(state.outcome) {
                    awaitEachGesture {
                        // Every gesture either restarts a finished round or sends one body and
                        // pours until release.
                        awaitFirstDown()
                        if (state.outcome != Outcome.RUNNING) {
                            // A finished round restarts on the next tap.
                            state = newSwarm()
                            fallen.clear()
                            seen.clear()
                            wonIn = 0
                            // Re-read so the header shows a record that the win effect may just
                            // have stored.
                            best = Records.get(context, "swarm.best.seconds", 0)
                        } else {
                            // The tap sends one body at once; while holding stays true, the frame
                            // loop pours further bodies.
                            state = state.send()
                            holding = true
                            // Reset even when a new outcome restarts this handler mid-hold.
                            try { waitForUpOrCancellation() } finally { holding = false }
                        }
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) { drawField(state, clock, fallen) }
            if (state.outcome != Outcome.RUNNING) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = if (state.outcome == Outcome.WON) "The keep is down." else "Out of bodies.",
                        color = if (state.outcome == Outcome.WON) drone else enemy,
                        fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                    )
                    if (state.outcome == Outcome.WON) {
                        // Example: with best 40, a 35 s win reads "best yet", while a 45 s or 40 s
                        // win shows both times. A first win, with best 0, always reads "best yet".
                        val note = if (best > 0 && wonIn >= best) "in ${wonIn}s   best ${best}s" else "in ${wonIn}s \u2014 best yet"
                        Text(text = note, color = drone, fontSize = 15.sp)
                    }
                    Text(text = "tap to send another swarm", color = muted, fontSize = 14.sp)
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        // Checked in order, so a finished round outranks an empty stock, and an empty stock
        // outranks pouring.
        val hint = when {
            state.outcome != Outcome.RUNNING -> "tap the field to start again"
            state.stock == 0 -> "no bodies left — see it through"
            holding -> "pouring"
            else -> "tap the field to send one, hold to pour"
        }
        Text(text = hint, color = muted, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp))
    }
}

@Composable
private fun Header(state: SwarmState, best: Int) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // Your side: what you have in hand.
        Column(modifier = Modifier.weight(1f)) {
            // The count turns to the enemy colour once no bodies remain.
            Text(text = "${state.stock} left", color = if (state.stock == 0) enemy else ink,
                fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            Text(text = "${state.arrived} through   ${state.lost} down", color = muted, fontSize = 12.sp)
        }
        // Elapsed time and the record.
        Column(horizontalAlignment = Alignment.End) {
            // Elapsed time is truncated to whole seconds, the same rounding the win record uses.
            Text(text = "${state.time.toInt()}s", color = ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            Text(text = if (best > 0) "best ${best}s" else "no record yet", color = muted, fontSize = 12.sp)
        }
    }
}

/**
 * Bodies known so far but missing from [after] have left the set. As many as arrived this
 * frame are taken to have crossed; the rest fell and leave a husk.
 */
private fun collectFallen(
    before: SwarmState, after: SwarmState, seen: HashMap<Long, Body>,
    fallen: MutableList<Fallen>, dt: Float,
) {
    // Refreshing `seen` from the pre-step state keeps each body's last position and velocity from
    // before it vanished.
    for (b in before.bodies) seen[b.id] = b
    val survivors = HashSet<Long>()
    for (b in after.bodies) survivors.add(b.id)
    // The rise in `arrived` this step is how many vanished bodies are counted as crossing.
    // Example: three vanish and arrived rises by 1, so one is skipped and two leave husks. Which
    // ones are skipped follows HashMap iteration order, not position.
    var crossed = after.arrived - before.arrived
    val iter = seen.entries.iterator()
    while (iter.hasNext()) {
        val (id, body) = iter.next()
        if (id !in survivors) {
            // Each vanished id is dropped from `seen` whether it crossed or fell, so it is never
            // counted twice.
            iter.remove()
            if (crossed > 0) { crossed -= 1; continue }
            // The husk keeps the body's heading from its velocity and starts at age 0.
            fallen.add(Fallen(body.x, body.y, atan2(body.vy, body.vx), 0f))
        }
    }
    // Husks age by the frame's dt and are removed after 1.1 s, the same span over which drawFallen
    // fades them to zero.
    val fit = fallen.iterator()
    while (fit.hasNext()) {
        val f = fit.next()
        f.age += dt
        if (f.age > 1.1f) fit.remove()
    }
}

private fun DrawScope.drawField(state: SwarmState, clock: Float, fallen: List<Fallen>) {
    // The field is fitted inside the canvas and centred. Example: a 1000 by 1520 canvas gives
    // scale min(10, 8) = 8, an 800 px wide field and offX 100, offY 0.
    val scale = min(size.width / 100f, size.height / 190f)
    val offX = (size.width - scale * 100f) / 2f
    val offY = (size.height - scale * 190f) / 2f
    // `s` converts a field length to pixels, and `p` converts a field point to a canvas offset
    // that includes the centring margins.
    fun s(v: Float) = v * scale
    fun p(x: Float, y: Float) = Offset(offX + s(x), offY + s(y))

    // The whole canvas is filled first; the gradient then covers only the fitted field rectangle.
    drawRect(color = Dirt)
    drawRect(
        brush = Brush.verticalGradient(
            0f to DirtLit, 1f to Dirt, startY = offY, endY = offY + scale * 190f,
        ),
        topLeft = Offset(offX, offY), size = Size(scale * 100f, scale * 190f),
    )
    // Fixed noise so the ground does not crawl between frames.
    repeat(220) { i ->
        val fx = hash(i, 1) * 100f
        // Salts 1 to 4 give each of the 220 specks a position, an alpha from 0.018 to 0.048 and a
        // radius from 0.25 to 0.75 units, all the same on every frame.
        val fy = hash(i, 2) * 190f
        val tone = 0.018f + hash(i, 3) * 0.03f
        drawCircle(color = Color.White.copy(alpha = tone), radius = s(0.25f + hash(i, 4) * 0.5f), center = p(fx, fy))
    }

    // The layers are drawn back to front: ring, rocks, gate, husks, bodies, shells, blasts, and
    // the keep on top.
    drawRangeRing(::p, ::s)

    for (r in ROCKS) drawRock(r, ::p, ::s)
    drawGate(::p, ::s)
    for (f in fallen) drawFallen(f, ::p, ::s)
    for (b in state.bodies) drawBody(b, ::p, ::s)
    // Named s2 so that it does not shadow the scaling function `s`.
    for (s2 in state.shells) drawShell(s2, clock, ::p, ::s)
    for (bl in state.blasts) drawBlast(bl, ::p, ::s)
    drawKeep(state, ::p, ::s)
}

// The keep's reach, faintly.
private fun DrawScope.drawRangeRing(p: (Float, Float) -> Offset, s: (Float) -> Float) {
    // Centred on the keep's point (50, 18) with a 64-unit radius, as a thin outline over a fainter
    // fill.
    drawCircle(color = enemy.copy(alpha = 0.1f), radius = s(64f), center = p(50f, 18f), style = Stroke(width = s(0.5f)))
    drawCircle(color = enemy.copy(alpha = 0.035f), radius = s(64f), center = p(50f, 18f))
}

private fun DrawScope.drawRock(r: Rock, p: (Float, Float) -> Offset, s: (Float) -> Float) {
    val c = p(r.x, r.y)
    // Soft contact shadow so the rock sits on the field rather than stamped over it.
    drawCircle(color = Color.Black.copy(alpha = 0.35f), radius = s(r.r) * 1.04f, center = c.copy(y = c.y + s(1.2f)))

    // The seed comes from the rock's position, so each rock keeps the same jagged outline on every
    // frame.
    val seed = (r.x * 31f + r.y).toInt()
    val path = Path()
    val n = 14
    // The loop runs 0..n inclusive, and `i % n` makes the last point reuse the first point's jag,
    // so the outline closes without a step. Each vertex lies between 0.88 and 1.08 of the radius.
    for (i in 0..n) {
        val a = i.toFloat() / n * 2f * PI.toFloat()
        val jag = 0.88f + hash(i % n + seed, 7) * 0.20f
        val pt = c + Offset(cos(a) * s(r.r) * jag, sin(a) * s(r.r) * jag)
        if (i == 0) path.moveTo(pt.x, pt.y) else path.lineTo(pt.x, pt.y)
    }
    path.close()
    // Lit from above: light on the upper rim, shadow on the lower.
    drawPath(path, brush = Brush.verticalGradient(listOf(StoneLit, Stone), startY = c.y - s(r.r), endY = c.y + s(r.r)))
    drawPath(path, color = Color.Black.copy(alpha = 0.25f), style = Stroke(width = s(0.4f)))

    // Pale flecks, so a rock is not a flat circle.
    repeat(5) { i ->
        val a = hash(seed + i, 11) * 2f * PI.toFloat()
        // The flecks stay within 0.55 of the radius, so they land inside the outline.
        val d = hash(seed + i, 12) * r.r * 0.55f
        val fx = c + Offset(cos(a) * s(d), sin(a) * s(d))
        drawCircle(color = Color.White.copy(alpha = 0.05f), radius = s(0.6f + hash(seed + i, 13) * 1.1f), center = fx)
    }
}

private fun DrawScope.drawBody(b: Body, p: (Float, Float) -> Offset, s: (Float) -> Float) {
    val c = p(b.x, b.y)
    val speed = hypot(b.vx, b.vy)
    // Point along the velocity so waves read as motion; point up when nearly stopped.
    val heading = if (speed > 0.5f) atan2(b.vy, b.vx) else -PI.toFloat() / 2f

    // A wake behind fast bodies. Slow ones march without one.
    if (speed > 2f) {
        // The wake spans 0.07 s of travel: a velocity of (0, -30) puts its tail 2.1 units below
        // the body.
        val tail = p(b.x - b.vx * 0.07f, b.y - b.vy * 0.07f)
        drawLine(color = drone.copy(alpha = 0.22f), start = tail, end = c, strokeWidth = s(1.35f), cap = StrokeCap.Round)
    }

    // The body itself is a chevron, not a dot, so heading is readable at a glance.
    val nose = 2.85f
    val wing = 1.65f
    val path = Path()
    // The nose sits 2.85 units ahead; the wings sit 1.65 units out at ±2.5 rad from the heading,
    // so they point back.
    val nP = c + Offset(cos(heading) * s(nose), sin(heading) * s(nose))
    path.moveTo(nP.x, nP.y)
    val wL = c + Offset(cos(heading + 2.5f) * s(wing), sin(heading + 2.5f) * s(wing))
    path.lineTo(wL.x, wL.y)
    val wR = c + Offset(cos(heading - 2.5f) * s(wing), sin(heading - 2.5f) * s(wing))
    path.lineTo(wR.x, wR.y)
    path.close()
    drawPath(path, color = drone)
    drawCircle(color = Color.White.copy(alpha = 0.35f), radius = s(0.6f), center = c)
}

private fun DrawScope.drawFallen(f: Fallen, p: (Float, Float) -> Offset, s: (Float) -> Float) {
    // `life` runs from 1 down to 0 over the husk's 1.1 s. The spreading ring grows from radius 1.5
    // to about 2.49 units at that age.
    val life = (1f - f.age / 1.1f).coerceIn(0f, 1f)
    val c = p(f.x, f.y)
    // The husk fades out as it spreads.
    drawCircle(color = Color.Black.copy(alpha = life * 0.3f), radius = s(2.4f), center = c)
    drawCircle(color = drone.copy(alpha = life * 0.30f), radius = s((f.age * 0.6f + 1f) * 1.5f), center = c)
}

private fun DrawScope.drawShell(sh: Shell, clock: Float, p: (Float, Float) -> Offset, s: (Float) -> Float) {
    val away = hypot(sh.tx - sh.x, sh.ty - sh.y)
    val peak = 70f
    // f is 0 while the shell is 77 or more units (70 × 1.1) from its target and reaches 1 on
    // arrival. Example: 38.5 units away gives f 0.5, so the inner ring is 6.6 × 0.625 units.
    val f = (1f - away / peak / 1.1f).coerceIn(0f, 1f)
    // The target ring is the warning: it shrinks onto the point it will hit.
    val t = p(sh.tx, sh.ty)
    drawCircle(color = enemy.copy(alpha = 0.10f + 0.22f * f), radius = s(6.6f), center = t, style = Stroke(width = s(0.5f)))
    drawCircle(color = enemy.copy(alpha = 0.35f), radius = s(6.6f) * (1f - 0.75f * f), center = t, style = Stroke(width = s(0.6f)))
    // The shell itself: a streak behind it, a pulsing glow and a hot core.
    val c = p(sh.x, sh.y)
    // The streak spans 0.05 s of travel behind the shell.
    val tailP = p(sh.x - sh.vx * 0.05f, sh.y - sh.vy * 0.05f)
    drawLine(color = Fire.copy(alpha = 0.35f), start = tailP, end = c, strokeWidth = s(0.8f), cap = StrokeCap.Round)
    // The glow radius swings between 2.2 and 2.6 units. It is driven by `clock`, which advances
    // every frame even after the round ends.
    val pulse = sin(20f * clock) * 0.2f + 2.4f
    drawCircle(color = Fire.copy(alpha = 0.25f), radius = s(pulse), center = c)
    drawCircle(color = Fire, radius = s(1.1f), center = c)
}

private fun DrawScope.drawBlast(bl: Blast, p: (Float, Float) -> Offset, s: (Float) -> Float) {
    // age is 0 when life is 0.45 and 1 when life is 0, so the glow and ring widen while their
    // alpha and stroke fade to nothing.
    val age = 1f - bl.life / 0.45f
    val c = p(bl.x, bl.y)
    val radius = 6.6f
    // An expanding glow and shockwave ring, with embers.
    drawCircle(
        color = Fire.copy(alpha = 0.28f * (1f - age)),
        radius = s(radius) * (0.5f + 0.9f * age), center = c,
    )
    drawCircle(
        color = Fire.copy(alpha = 0.9f * (1f - age)),
        radius = s(radius) * (0.3f + 1.05f * age), center = c, style = Stroke(width = s(1.2f) * (1f - age)),
    )
    // Spark angles are salted by the blast's x position, so each blast spreads differently but
    // holds its pattern across frames.
    val sparks = 4 + bl.killed * 2 // a burst over a pack throws more embers
    repeat(sparks) { i ->
        val a = hash(i, (bl.x * 100f).toInt()) * 2f * PI.toFloat()
        val out = s(radius) * (0.4f + 1.3f * age) * (0.6f + 0.7f * hash(i, 5))
        drawCircle(
            color = Fire.copy(alpha = 0.8f * (1f - age)), radius = s(0.7f) * (1f - age),
            center = c + Offset(cos(a) * out, sin(a) * out),
        )
    }
}

private fun DrawScope.drawKeep(state: SwarmState, p: (Float, Float) -> Offset, s: (Float) -> Float) {
    val c = p(50f, 18f)
    val r = s(9f)
    // keepHp is read as a fraction of 100 and clamped to 0..1 for the cracks and the health arc.
    val hp = (state.keepHp / 100f).coerceIn(0f, 1f)

    // Ground shadow first, so the keep sits on the field instead of stamped over it.
    drawCircle(color = Color.Black.copy(alpha = 0.45f), radius = r * 1.15f, center = c.copy(y = c.y + s(1.5f)))

    // The keep is a squat round tower seen from above, not a disc.
    drawCircle(brush = Brush.verticalGradient(listOf(StoneLit, Stone), startY = c.y - r, endY = c.y + r), radius = r, center = c)
    for (i in 0 until 6) {
        val a = i / 6f * 2f * PI.toFloat()
        drawLine(color = Color.Black.copy(alpha = 0.3f), start = c, end = c + Offset(cos(a) * r, sin(a) * r), strokeWidth = s(0.35f))
    }
    // Battle scars appear as the walls lose health.
    if (hp < 0.99f) {
        // Example: hp 0.5 gives 4 + 1 = 5 cracks, and hp 0 gives 10. The fixed salt 21 keeps
        // existing cracks in place as more appear.
        val cracks = ((1f - hp) * 9f).toInt() + 1
        repeat(cracks) { i ->
            val a = hash(i, 21) * 2f * PI.toFloat()
            drawLine(color = enemy.copy(alpha = 0.55f), start = c + Offset(cos(a) * s(2.25f), sin(a) * s(2.25f)),
                end = c + Offset(cos(a) * s(8.55f), sin(a) * s(8.55f)), strokeWidth = s(0.5f))
        }
    }
    // A barrel aimed along the last shell fired, then the core.
    val lastShell = state.shells.lastOrNull()
    // With no shell in flight the barrel points down the screen, at π/2, toward the gate.
    val heading = if (lastShell != null) atan2(lastShell.vy, lastShell.vx) else PI.toFloat() / 2f
    drawLine(color = Stone, start = c, end = c + Offset(cos(heading) * s(13.5f), sin(heading) * s(13.5f)),
        strokeWidth = s(2.6f), cap = StrokeCap.Round)
    drawCircle(color = StoneLit, radius = s(4.05f), center = c)
    drawCircle(color = enemy.copy(alpha = 0.8f), radius = s(1.8f), center = c)

    // Health as a ring.
    drawArc(
        color = enemy, startAngle = -90f, sweepAngle = 360f * hp, useCenter = false,
        topLeft = c - Offset(s(12.15f), s(12.15f)), size = Size(s(24.3f), s(24.3f)),
        style = Stroke(width = s(1.1f), cap = StrokeCap.Round),
    )
}

private fun DrawScope.drawGate(p: (Float, Float) -> Offset, s: (Float) -> Float) {
    // A faint band marks the gate.
    val top = p(28f, 169.5f)
    val brush = Brush.verticalGradient(listOf(drone.copy(alpha = 0.28f), drone.copy(alpha = 0.04f)))
    drawRect(brush = brush, topLeft = top, size = Size(s(44f), s(5f)))
    drawLine(color = drone.copy(alpha = 0.5f), start = p(28f, 169.5f), end = p(72f, 169.5f), strokeWidth = s(0.7f), cap = StrokeCap.Round)
}

/**
 * Deterministic 0..1 noise keyed by index and salt, so drawing the ground does not shimmer.
 */
private fun hash(i: Int, salt: Int): Float {
    // Int multiplication wraps on overflow; the shifts and xors mix the bits, and the low 16 bits
    // divided by 65535 give a value from 0 to 1 inclusive.
    var h = (i * 374761393) + (salt * 668265263)
    h = (h xor (h shr 13)) * 1274126177
    h = h xor (h shr 16)
    return (h and 0xFFFF) / 65535f
}
