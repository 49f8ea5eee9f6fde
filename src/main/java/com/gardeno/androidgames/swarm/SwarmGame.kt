package com.gardeno.androidgames.swarm

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Rochers infranchissables (x, y, rayon).
 */
val ROCKS = listOf(
    Rock(30f, 62f, 14f), Rock(74f, 96f, 16f), Rock(46f, 124f, 10f),
    Rock(88f, 46f, 9f), Rock(14f, 110f, 8f),
)

/** Colonie neuve au nid. */
fun newSwarm(): SwarmState = SwarmState()

/** Envoie un corps de la pile : il prend la première place libre de la grille
 *  de départ ; sans place libre, rien ne change. */
fun SwarmState.send(): SwarmState {
    if (!canSend()) return this
    val spacing = 3.8f
    var spot: Pair<Float, Float>? = null
    outer@ for (row in 0..11) {
        val y = 172f + row * spacing
        // Row 5 would sit at y = 191, so only rows 0–4 are used, x running from 29.9 to 67.9.
        if (y > 188.5f) break
        for (col in 0..10) {
            val x = 28f + (col + 0.5f) * spacing
            if (bodies.isEmpty() || bodies.none { hypot(it.x - x, it.y - y) < spacing * 0.9f }) {
                spot = x to y; break@outer
            }
        }
    }
    // Without a free spot nothing changes and stock is not spent.
    val (sx, sy) = spot ?: return this
    return copy(
        stock = stock - 1,
        bodies = bodies + Body(id = nextId, x = sx, y = sy, vx = 0f, vy = -6.6f),
        nextId = nextId + 1,
    )
}

/**
 * Pas de simulation. Ordre : congénères (steering local) → séparation des
 * recouvrements → passage au siège → obus (vol droit, impact à rayon, point
 * fixé) → tir automatique si l'arme est rechargée → vieillissement des explosions.
 */
fun SwarmState.step(dt: Float): SwarmState {
    if (outcome != Outcome.RUNNING) return this
    // 1) Steering
    val after = resolveOverlaps(bodies.map { it.steer(bodies, shells, dt) })
    // 2) Passage au siège
    var hp = keepHp
    var arrivedOut = arrived
    val afterSiege = after.filter { b ->
        val d = hypot(b.x - 50f, b.y - 18f)
        // Reaching within 10.5 of the keep removes the body and costs the keep 4 hp.
        if (d <= 10.5f) { hp -= 4f; arrivedOut += 1; false } else true
    }
    // 3) Vol des obus + explosions
    val advanced = shells.advance(dt)
    var survivors = afterSiege
    var lostOut = lost
    // Impacts apply one after another to the shrinking list, so a body hit by two blasts is
    // counted in lost only once.
    val newBlasts = advanced.second.map { (px, py) ->
        val before = survivors.size
        survivors = survivors.filter { hypot(it.x - px, it.y - py) > 6.6f }
        val killed = before - survivors.size
        lostOut += killed
        Blast(px, py, killed)
    }
    // 4) Arme
    var nextShells = advanced.first
    var cd = cooldown - dt
    if (cd <= 0f) {
        val salvo = pickTarget(survivors)
        // Cooldown resets to 1.4 only when a salvo leaves; with no target in range it stays at 0
        // and the battery fires on the first later step that finds one.
        if (salvo.isNotEmpty()) { nextShells = nextShells + salvo; cd = 1.4f } else cd = 0f
    }
    // 5) Effets + bilan
    val blasts = (blasts + newBlasts).mapNotNull { e ->
        val life = e.life - dt; if (life <= 0f) null else e.copy(life = life)
    }
    // WON is tested first, so a step that both empties the colony and drops hp to 0 counts as a
    // win.
    val outcome = when {
        hp <= 0f -> Outcome.WON
        // Stock vide et plus aucun corps dehors : défaite.
        stock == 0 && survivors.isEmpty() -> Outcome.LOST
        else -> Outcome.RUNNING
    }
    return copy(
        bodies = survivors, shells = nextShells, blasts = blasts, keepHp = max(0f, hp),
        cooldown = cd, arrived = arrivedOut, lost = lostOut, outcome = outcome, time = time + dt,
    )
}

private const val SEP_RADIUS = 4.2f      // séparation vis-à-vis des congénères
private const val SEP_WEIGHT = 16f
private const val EVADE_HORIZON = 1.2f   // secondes : obus plus loin ignoré
private const val EVADE_WEIGHT = 68f
private const val ROCK_AVOID_MARGIN = 6f   // commence à contourner le rocher
private const val ROCK_AVOID_WEIGHT = 60f

fun Body.steer(all: List<Body>, incoming: List<Shell>, dt: Float): Body {
    var ax = 0f; var ay = 0f
    // Nav : vers le siège.
    val nx = 50f - x; val ny = 18f - y
    val nd = max(1e-3f, hypot(nx, ny))
    ax += (nx / nd) * 22f - vx
    ay += (ny / nd) * 22f - vy
    // Séparation vis-à-vis des congénères.
    for (b in all) {
        if (b.id == id) continue
        val dx = x - b.x; val dy = y - b.y
        val dist = hypot(dx, dy)
        if (dist <= 1e-3f || dist >= SEP_RADIUS) continue
        // dx·f has magnitude 1 - dist/SEP_RADIUS, e.g. dist 2.1 gives 0.5, times 16 gives 8.
        val f = (1f - dist / SEP_RADIUS) / dist
        ax += dx * f * SEP_WEIGHT; ay += dy * f * SEP_WEIGHT
    }
    // Esquive latérale des obus qui tombent près du corps, du côté où il se trouve déjà.
    for (s in incoming) {
        val px = x - s.tx; val py = y - s.ty
        if (hypot(px, py) > 21.12f) continue
        // Time until the shell lands at speed 70; a shell more than 84 units from its point (eta
        // over 1.2) is ignored.
        val eta = hypot(s.tx - s.x, s.ty - s.y) / 70f
        if (eta > EVADE_HORIZON) continue
        val urgency = 1f - eta / EVADE_HORIZON
        val perpX = -ny / nd; val perpY = nx / nd
        // The body dodges toward the side of the impact point it is already on; exactly on the
        // axis counts as the positive side.
        val side = if (perpX * px + perpY * py >= 0f) 1f else -1f
        ax += perpX * side * urgency * EVADE_WEIGHT
        ay += perpY * side * urgency * EVADE_WEIGHT
    }
    // Évitement des rochers + GLISSEMENT TANGENTIEL (contourner, pas se plaquer).
    for (r in ROCKS) {
        val rx = x - r.x; val ry = y - r.y
        val rd = max(1e-3f, hypot(rx, ry))
        val margin = r.r + 1.5f + ROCK_AVOID_MARGIN
        if (rd >= margin) continue
        val urgency = 1f - rd / margin
        ax += (rx / rd) * urgency * ROCK_AVOID_WEIGHT
        ay += (ry / rd) * urgency * ROCK_AVOID_WEIGHT
        // Tangente du côté qui prolonge la vitesse courante : on glisse autour.
        val tangx = -ry / rd; val tangy = rx / rd
        val tside = if (vx * tangx + vy * tangy >= 0f) 1f else -1f
        ax += tangx * tside * urgency * ROCK_AVOID_WEIGHT * 0.8f
        ay += tangy * tside * urgency * ROCK_AVOID_WEIGHT * 0.8f
    }
    // Saturation d'accélération + intégration amortie.
    val am = hypot(ax, ay)
    if (am > 34f) { ax = ax / am * 34f; ay = ay / am * 34f }
    // Damping factor 1 - 0.6·dt, e.g. 0.94 at dt = 0.1; it stays positive only while dt is below
    // about 1.67.
    var nvx = (vx + ax * dt) * (1f - dt * 0.6f)
    var nvy = (vy + ay * dt) * (1f - dt * 0.6f)
    val vm = hypot(nvx, nvy)
    if (vm > 22f) { nvx = nvx / vm * 22f; nvy = nvy / vm * 22f }
    var newX = x + nvx * dt
    var newY = y + nvy * dt
    // Anti-pénétration rocher.
    for (r in ROCKS) {
        val rx = newX - r.x; val ry = newY - r.y
        val rd = hypot(rx, ry)
        val minD = r.r + 1.5f
        // Pushed back to the rock edge plus 1.5; a body exactly on the centre is left as is.
        if (rd < minD && rd > 1e-3f) { newX = r.x + rx / rd * minD; newY = r.y + ry / rd * minD }
    }
    // Bords du monde : le corps y reste, avec un rebond amorti.
    if (newX < 1.5f) { newX = 1.5f; nvx = abs(nvx) * 0.4f }
    if (newX > 98.5f) { newX = 98.5f; nvx = -abs(nvx) * 0.4f }
    if (newY < 1.5f) { newY = 1.5f; nvy = abs(nvy) * 0.4f }
    if (newY > 188.5f) { newY = 188.5f; nvy = -abs(nvy) * 0.4f }
    return copy(x = newX, y = newY, vx = nvx, vy = nvy)
}

// === POLITIQUE D'ARME ===

/** Cible : le corps à portée le plus entouré, à égalité le plus proche du siège.
 *  Tir anticipé (extrapolation linéaire), en éventail selon la taille du groupe. */
fun SwarmState.pickTarget(alive: List<Body>): List<Shell> {
    var best: Body? = null
    var bestEscort = -1; var bestDist = Float.MAX_VALUE
    for (b in alive) {
        val dist = hypot(b.x - 50f, b.y - 18f)
        if (dist > 64f) continue
        // The count includes the body itself, so escort is at least 1 and a lone body still ranks
        // above the initial -1.
        val escort = if (alive.isEmpty()) 0 else alive.count {
            hypot(it.x - b.x, it.y - b.y) <= 6.6f
        }
        if (escort > bestEscort || (escort == bestEscort && dist < bestDist)) {
            best = b; bestEscort = escort; bestDist = dist
        }
    }
    val target = best ?: return emptyList()
    // Lead time is the shell's flight to the target's current position at speed 70, not to the
    // predicted point.
    val flight = hypot(target.x - 50f, target.y - 18f) / 70f
    val cx = (target.x + target.vx * flight).coerceIn(0f, 100f)
    val cy = (target.y + target.vy * flight).coerceIn(0f, 190f)
    // Perpendiculaire à l'axe artillerie→cible pour l'éventail.
    val ax = cx - 50f; val ay = cy - 18f
    val al = max(1e-3f, hypot(ax, ay))
    val px = -ay / al; val py = ax / al
    // Integer division buckets the group size: escort 1–4 gives one shell, 5–8 two, 9–12 three, 13
    // or more four.
    val fan = min(4, 1 + (bestEscort - 1) / 4)
    val spread = 9.9f
    val offsets = when (fan) { 1 -> listOf(0f); 2 -> listOf(0f, spread); 3 -> listOf(0f, spread, -spread); else -> listOf(0f, spread, -spread, 2f * spread) }
    return offsets.map { off ->
        val tx = (cx + px * off).coerceIn(0f, 100f)
        val ty = (cy + py * off).coerceIn(0f, 190f)
        val dx = tx - 50f; val dy = ty - 18f
        val d = max(1e-3f, hypot(dx, dy))
        Shell(50f, 18f, tx, ty, dx / d * 70f, dy / d * 70f)
    }
}

/** Sépare les corps trop proches : deux passes de corrections par paires,
 *  puis remise de chaque corps dans les bornes du monde. */
fun resolveOverlaps(bodies: List<Body>): List<Body> {
    if (bodies.size < 2) return bodies
    val xs = FloatArray(bodies.size) { bodies[it].x }
    val ys = FloatArray(bodies.size) { bodies[it].y }
    val minD = 3f
    // Pairs are corrected in place, so later pairs see earlier moves; two passes reduce but need
    // not remove every overlap.
    repeat(2) {
        for (i in bodies.indices) for (j in i + 1 until bodies.size) {
            val dx = xs[j] - xs[i]; val dy = ys[j] - ys[i]
            val d = hypot(dx, dy)
            if (d >= minD) continue
            // Corps confondus : direction arbitraire selon la parité de la paire.
            val nx = if (d > 1e-3f) dx / d else if ((i + j) % 2 == 0) 1f else 0f
            val ny = if (d > 1e-3f) dy / d else if ((i + j) % 2 == 0) 0f else 1f
            val push = (minD - (if (d > 1e-3f) d else 0f)) * 0.5f
            xs[i] -= nx * push; ys[i] -= ny * push
            xs[j] += nx * push; ys[j] += ny * push
        }
    }
    return bodies.mapIndexed { i, b ->
        b.copy(x = xs[i].coerceIn(1.5f, 98.5f),
               y = ys[i].coerceIn(1.5f, 188.5f))
    }
}

/** Vol droit de chaque obus ; impact dès qu'il arrive près du point visé.
 *  Renvoie les obus encore en vol et les points d'impact. */
fun List<Shell>.advance(dt: Float): Pair<List<Shell>, List<Pair<Float, Float>>> {
    if (isEmpty()) return this to emptyList()
    val flying = ArrayList<Shell>(size)
    val impacts = ArrayList<Pair<Float, Float>>()
    for (s in this) {
        val nx = s.x + s.vx * dt; val ny = s.y + s.vy * dt
        val remaining = hypot(s.tx - nx, s.ty - ny)
        // Impact quand la distance restante tient dans un pas.
        if (remaining <= hypot(s.vx, s.vy) * dt) impacts += s.tx to s.ty
        else flying += s.copy(x = nx, y = ny)
    }
    return flying to impacts
}
