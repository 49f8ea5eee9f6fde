package com.gardeno.androidgames.flux

import kotlin.math.pow

/** Most carriers the line holds at once. */
const val maxCarriers = 90

/** Each tier multiplies the worth of a delivery by ten. */
fun valueOf(tier: Int): Double = 10.0.pow(tier)

/** Per-level growth of the rate and speed upgrade prices. */
private const val rateCostRatio = 1.17

private const val speedCostRatio = 1.27

fun rateOf(level: Int): Float = 3f * 1.13f.pow(level)

fun speedOf(level: Int): Float = 0.09f * 1.10f.pow(level)

fun rateCost(level: Int, tier: Int): Double = 6.0 * rateCostRatio.pow(level) * valueOf(tier)

fun speedCost(level: Int, tier: Int): Double = 22.0 * speedCostRatio.pow(level) * valueOf(tier)

/** Scales with the tier so a deeper mass is never cheaper to reach. */
fun mergeCost(tier: Int): Double = 500.0 * valueOf(tier)

/**
 * 12 coins covers the first rate upgrade (6) but not the first speed upgrade (22).
 */
fun newFlux(bestTier: Int): FluxState = FluxState(coins = 12.0, bestTier = bestTier)

/** A manual release, refused once the line is full. */
fun FluxState.nudge(): FluxState = if (carriers.size >= maxCarriers) this else release()

fun FluxState.buyRate(): FluxState {
    if (!canBuyRate()) return this
    // The price is taken at the level before the increment.
    return copy(coins = coins - rateCost(rateLevel, tier), rateLevel = rateLevel + 1)
}

fun FluxState.buySpeed(): FluxState {
    if (!canBuySpeed()) return this
    return copy(coins = coins - speedCost(speedLevel, tier), speedLevel = speedLevel + 1)
}

/**
 * Merging moves to the next tier and drops the rate level to where the rate is
 * at most a third of what it was.
 */
fun FluxState.merge(): FluxState {
    if (!canMerge()) return this
    val next = levelBelow(rateLevel, 3)
    // mergeCost and bestTier read the tier before it advances.
    return copy(
        coins = coins - mergeCost(tier),
        tier = tier + 1,
        rateLevel = next,
        bestTier = maxOf(bestTier, tier + 1),
    )
}

/** Highest level, down to 0, whose rate sits at or under the rate of [level] divided by [cut]. */
fun levelBelow(level: Int, cut: Int): Int {
    // Because 1.13^9 is about 3, this lands roughly nine levels lower: rate level 20 drops to 11,
    // and level 0 stays at 0.
    val target = rateOf(level) / cut
    var below = level
    while (below > 0 && rateOf(below) > target) below--
    return below
}

fun FluxState.step(dt: Float): FluxState {
    // Carriers that reach the end are counted and dropped; the rest move on.
    val moved = ArrayList<Carrier>(carriers.size)
    var arrived = 0
    val step = speed * dt
    for (carrier in carriers) {
        val at = carrier.at + step
        // Whatever passes 1 is dropped, and the overshoot is not carried anywhere.
        if (at >= 1f) arrived++ else moved.add(carrier.copy(at = at))
    }

    val nextTime = time + dt
    val nextCoins = coins + arrived * value
    val nextDelivered = delivered + arrived
    // Arrivals are stamped with the time at the start of this step, and the one-second window is
    // measured from that same time.
    val nextRecent = (recent + List(arrived) { time })
        .filter { time - it < 1f }

    var next = copy(
        time = nextTime,
        coins = nextCoins,
        carriers = moved,
        delivered = nextDelivered,
        recent = nextRecent,
    )

    // Spill instead of clamping: fractional releases carry over to the next step.
    var pending = next.spill + rate * dt
    // Each whole release is used up even when the line is full, so the excess rate is lost rather
    // than queued. For example, spill 0.4 plus rate 3 × dt 0.5 gives one release and carries 0.9
    // over.
    while (pending >= 1f) {
        pending -= 1f
        if (next.carriers.size < maxCarriers) next = next.release()
    }

    return next.copy(spill = pending)
}

fun FluxState.release(): FluxState {
    // Jittered lane from a golden-ratio hash of the id, kept in [-1, 1].
    val lane = (((nextId * 2654435761L) and 0xFFFFL).toFloat() / 65535f) * 2f - 1f
    return copy(
        carriers = carriers + Carrier(id = nextId, at = 0f, lane = lane),
        nextId = nextId + 1L,
    )
}
