package com.gardeno.androidgames.rush

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/** What it costs to leave each age for the next. */
val AGE_COSTS = listOf(35, 85, 150, 230)

/** The enemy's gold income per second, growing with time. */
fun supplyRate(time: Float) = 5f + 0.15f * time

/** The enemy's age: one more every 25 seconds. */
fun enemyAgeAt(time: Float) = 1 + (time / 25f).toInt()

/** The cost to advance from [age], or null if there's nowhere left to go. */
fun ageCost(age: Int): Int? = AGE_COSTS.getOrNull(age - 1)

/** How much stronger an age makes a fighter: 25% more per age. */
fun agePower(age: Int): Float {
    // Age 1 gives 1, age 3 gives 1.5625, and age 1 or below gives 1.
    var p = 1f
    repeat(age - 1) { p *= 1.25f }
    return p
}

fun counterBonus(attacker: Troop, defender: Troop): Float =
    if (attacker.beats == defender) 3f else 1f

/** The troop that beats what [them] fields most in [row], or a random one if they field nothing there. */
fun RushState.answerTo(them: Side, row: Int, random: Random): Troop {
    val theirs = fighters.filter { it.side == them && it.row == row }
        .groupingBy { it.troop }.eachCount()
    val strongest = theirs.maxByOrNull { it.value }?.key
    // On a tie for most fielded, the first one counted is answered. first() throws if no troop
    // beats it.
    return strongest?.let { s -> Troop.entries.first { it.beats == s } } ?: Troop.entries.random(random)
}

fun newRush(random: Random = Random.Default): RushState = RushState(
    fighters = emptyList(),
    gold = 120f,
    enemyGold = 0f,
    playerBaseHp = 950f,
    enemyBaseHp = 950f,
    enemyWants = Plan(Troop.entries.random(random), random.nextInt(3)),
)

/** Sends a player squad of [troop] into [row] at the player's current age, if the gold allows. */
fun RushState.deploy(troop: Troop, row: Int): RushState {
    if (!canAfford(troop)) return this
    return copy(gold = gold - troop.cost).muster(Side.PLAYER, troop, age, row)
}

fun RushState.muster(side: Side, troop: Troop, age: Int, row: Int): RushState {
    var s = this
    var id = nextId
    // Ids run consecutively from nextId, and the row is clamped to 0..2.
    repeat(troop.squad) { rank ->
        s = s.copy(fighters = s.fighters + s.spawn(id++, side, troop, age, row.coerceIn(0, 2), rank))
    }
    return s.copy(nextId = id)
}

/** Pays for the next age, if there is one and it can be afforded. */
fun RushState.advanceAge(): RushState {
    val cost = nextAgeCost ?: return this
    if (!canAdvance()) return this
    return copy(gold = gold - cost, age = age + 1)
}

fun RushState.spawn(id: Long, side: Side, troop: Troop, age: Int, row: Int, rank: Int): Fighter {
    // Squad members line up one behind another, starting at their side's gate.
    val pioneer = if (side == Side.PLAYER) 7f else 93f
    val dir = if (side == Side.PLAYER) -1f else 1f
    // A player squad at rank 2 starts at 7 - 4.8 = 2.2, and an enemy one at 97.8.
    val x = (pioneer + dir * rank * 2.4f).coerceIn(0f, 100f)
    return Fighter(id, side, troop, row, age, x, troop.maxHp * agePower(age))
}

/** The row where [side] has the fewest fighters (the lowest index on ties). */
fun RushState.emptiestRow(side: Side): Int {
    val counts = IntArray(3) { r -> fighters.count { it.side == side && it.row == r } }
    // minBy returns the first minimum, which is the lowest row.
    return counts.indices.minBy { counts[it] }
}

fun RushState.step(dt: Float, random: Random = Random.Default): RushState {
    // A finished game or a non-positive dt leaves the state unchanged.
    if (this.outcome != Outcome.RUNNING || dt <= 0f) return this

    val damageTaken = HashMap<Long, Float>() // fighter id -> damage taken this tick
    var playerHpLoss = 0f
    var enemyHpLoss = 0f
    val hitMarks = mutableListOf<Hit>()

    // Every fighter decides from the positions at the start of the tick, so moves made earlier in
    // this map don't change later fighters' targets.
    val updated = this.fighters.map { f ->
        val dir = if (f.side == Side.PLAYER) 1f else -1f
        val wall = if (f.side == Side.PLAYER) 95f else 5f
        val foe = nearestFoeAhead(f)
        // With no foe, only the wall gap counts.
        val foeGap = if (foe != null) abs(foe.x - f.x) else Float.MAX_VALUE
        val wallGap = abs(wall - f.x)
        val ally = nearestFriendAhead(f)
        // With three or more friends between it and its target, a fighter
        // can't strike and keeps walking instead.
        val files = this.fighters.count { b ->
            b.side == f.side && b.id != f.id && b.row == f.row &&
                (if (f.side == Side.PLAYER) b.x > f.x else b.x < f.x) &&
                abs(b.x - f.x) < min(foeGap, wallGap)
        }
        val mass = files >= 3

        // A fighter with three or more friends ahead keeps walking even when its target is in
        // range.
        if (mass || min(foeGap, wallGap) > f.troop.range) {
            // Walk toward the foe or the enemy base, stopping just inside range.
            val stopAt = (foe?.x ?: wall) - dir * (f.troop.range - 0.1f)
            val fresh = f.x + dir * f.troop.speed * dt
            // This stops the fighter 0.1 inside its range. With range 10 and a foe at 50, a player
            // fighter stops at 40.1.
            var x = if (dir > 0f) min(fresh, stopAt) else max(fresh, stopAt)
            // Keep our spacing from the friend ahead.
            if (ally != null) x = if (dir > 0f) min(x, ally.x - 2.4f) else max(x, ally.x + 2.4f)
            // Never fall back farther than one step's worth.
            x = if (dir > 0f) max(x, f.x - f.troop.speed * dt) else min(x, f.x + f.troop.speed * dt)
            val pos = x.coerceIn(0f, 100f)
            f.copy(x = pos, cooldown = (f.cooldown - dt).coerceAtLeast(0f),
                walked = f.walked + abs(pos - f.x),
                striking = (f.striking - dt).coerceAtLeast(0f))
        } else {
            val cd = f.cooldown - dt
            if (cd > 0f) {
                f.copy(cooldown = cd, striking = (f.striking - dt).coerceAtLeast(0f))
            } else if (foe != null && foeGap <= f.troop.range) {
                val bonus = counterBonus(f.troop, foe.troop)
                // Damage from several attackers on the same foe adds up and is applied only after
                // every fighter has acted.
                damageTaken[foe.id] = (damageTaken[foe.id] ?: 0f) + f.damage * bonus
                hitMarks += Hit(foe.x, foe.row, f.side, f.x, f.troop == Troop.ARCHER, bonus > 1f)
                f.copy(cooldown = f.troop.attackEvery, striking = 0.18f)
            } else {
                val keep = f.side == Side.ENEMY
                if (keep) playerHpLoss += f.damage else enemyHpLoss += f.damage
                hitMarks += Hit(wall, f.row, f.side, f.x, f.troop == Troop.ARCHER)
                f.copy(cooldown = f.troop.attackEvery, striking = 0.18f)
            }
        }
    }

    // Apply the damage: the player earns a bounty for each enemy killed.
    var earned = 0f
    val coinMarks = mutableListOf<Coin>()
    val survivors = updated.mapNotNull { f ->
        val remaining = f.hp - (damageTaken[f.id] ?: 0f)
        if (remaining > 0f) return@mapNotNull f.copy(hp = remaining)
        // A troop costing 40 and killed at age 2 pays 40 * 0.7 * 1.25 = 35. Killing player
        // fighters pays nothing.
        val bounty = f.troop.cost * 0.7f * agePower(f.age)
        if (f.side == Side.ENEMY) {
            earned += bounty
            // The coin shows the bounty rounded down, so a bounty under 1 adds gold but leaves no
            // coin.
            coinMarks += Coin(f.x, f.row, Side.PLAYER, bounty.toInt())
        }
        null
    }
    // Damage to a keep is capped at its remaining hp; hurting the enemy keep pays the player 40% of it.
    playerHpLoss = minOf(playerHpLoss, this.playerBaseHp)
    enemyHpLoss = minOf(enemyHpLoss, this.enemyBaseHp)
    if (enemyHpLoss > 0f) {
        earned += enemyHpLoss * 0.4f
        // Dealing 100 damage to the enemy keep pays 40 gold.
        coinMarks += Coin(95f, 1, Side.PLAYER, (enemyHpLoss * 0.4f).toInt())
    }

    // The enemy earns its supply, capped at 90, and sends its planned squad
    // once it can pay and there is room.
    var enemyGold = (this.enemyGold + supplyRate(this.time) * dt).coerceAtMost(90f)
    var nextId = this.nextId
    val enemyAge = enemyAgeAt(this.time)
    val nextFighters = survivors.toMutableList()
    var enemyWants = this.enemyWants
    // The room check and the next plan both see the dead already removed.
    val afterDeaths = copy(fighters = survivors)
    if (enemyGold >= enemyWants.troop.cost && afterDeaths.hasRoom(Side.ENEMY, enemyWants.troop)) {
        enemyGold -= enemyWants.troop.cost
        val deployed = afterDeaths.copy(nextId = nextId).muster(Side.ENEMY, enemyWants.troop, enemyAge, enemyWants.row)
        nextId = deployed.nextId
        nextFighters.clear()
        nextFighters.addAll(deployed.fighters)
        // The enemy only re-plans after it deploys. Until then it keeps saving for the same squad.
        enemyWants = afterDeaths.planAgainst(Side.PLAYER, random)
    }

    // Player gold is capped at 240. Hit and coin marks age by dt and are dropped once their life
    // runs out.
    val newState = copy(
        fighters = nextFighters,
        gold = (this.gold + earned).coerceAtMost(240f),
        enemyGold = enemyGold,
        playerBaseHp = (this.playerBaseHp - playerHpLoss).coerceAtLeast(0f),
        enemyBaseHp = (this.enemyBaseHp - enemyHpLoss).coerceAtLeast(0f),
        enemyWants = enemyWants,
        time = this.time + dt,
        enemyAge = enemyAge,
        nextId = nextId,
        hits = this.hits.mapNotNull { h -> (h.life - dt).takeIf { it > 0f }?.let { h.copy(life = it) } } + hitMarks,
        coins = this.coins.mapNotNull { c -> (c.life - dt).takeIf { it > 0f }?.let { c.copy(life = it) } } +
            coinMarks.filter { it.amount > 0 },
    )

    // The enemy keep is checked first, so if both keeps fall on the same tick, the player wins.
    val outcome = when {
        newState.enemyBaseHp <= 0f -> Outcome.WON
        newState.playerBaseHp <= 0f -> Outcome.LOST
        else -> Outcome.RUNNING
    }
    return newState.copy(outcome = outcome)
}

/** The enemy's next order: usually the counter to what [them] fields most in
 *  the most pressed row. */
fun RushState.planAgainst(them: Side, random: Random): Plan {
    // One time in four, a random troop in a random row.
    if (random.nextFloat() < 0.25f) return Plan(Troop.entries.random(random), random.nextInt(3))
    // The current plan's row is the one to hold.
    val row = pressedRow(them, enemyWants.row)
    return Plan(answerTo(them, row, random), row)
}

/** The row where [them] presses hardest, but stay in [holding] unless another
 *  row is more than 0.18 worse. With no row under threat, hold or take the emptiest row. */
fun RushState.pressedRow(them: Side, holding: Int): Int {
    val mine = if (them == Side.PLAYER) Side.ENEMY else Side.PLAYER
    val threat = { r: Int -> threatIn(them, mine, r) }
    // On ties the lowest row wins, and a row only counts if its threat is above zero.
    val worst = (0 until 3).maxByOrNull(threat)?.takeIf { threat(it) > 0f }
        ?: return if (holding in 0 until 3) holding else emptiestRow(mine)
    // This holds the current row unless another row is clearly worse. Holding at 0.5 against a
    // worst row at 0.6 stays put, while 0.7 switches.
    return if (holding in 0 until 3 && threat(worst) <= threat(holding) + 0.18f) holding else worst
}

/** How hard [them] pushes in [row], plus 0.2 for each body they have there beyond [mine]. */
fun RushState.threatIn(them: Side, mine: Side, row: Int): Float =
    pressure(them, row) + (bodies(them, row) - bodies(mine, row)) * 0.2f

/** Nearest fighter of the other side in [f]'s row, at or ahead of it. */
fun RushState.nearestFoeAhead(f: Fighter): Fighter? =
    fighters
        .filter { it.side != f.side && it.row == f.row && if (f.side == Side.PLAYER) it.x >= f.x else it.x <= f.x }
        .minByOrNull { abs(it.x - f.x) }

/**
 * Nearest friendly fighter ahead of [f] in the same row — the one it must
 * not step on or overtake. At the exact same x, the fighter with the lower id
 * counts as ahead, so exactly one of the two yields.
 */
fun RushState.nearestFriendAhead(f: Fighter): Fighter? =
    fighters
        .filter { it.side == f.side && it.id != f.id && it.row == f.row && ahead(it, f) }
        .minByOrNull { abs(it.x - f.x) }

/** True if [other] is a blocker for [f] (strictly in front, or equal x + lower id). */
fun ahead(other: Fighter, f: Fighter): Boolean =
    when {
        // This is exact float equality, and the lower id breaks the tie.
        other.x != f.x -> if (f.side == Side.PLAYER) other.x > f.x else other.x < f.x
        else -> other.id < f.id
    }
