package com.gardeno.androidgames.flux

import kotlin.math.min

/**
 * Income is not a stored quantity: it is derived from the throughput and the
 * current value (see [income]).
 */
data class FluxState(
    val time: Float = 0f,
    val coins: Double = 0.0,
    val carriers: List<Carrier> = emptyList(),
    val tier: Int = 0,
    val rateLevel: Int = 0,
    val speedLevel: Int = 0,
    val delivered: Long = 0L,
    /** Timestamps of recent deliveries, pruned to the last second. */
    val recent: List<Float> = emptyList(),
    val spill: Float = 0f,
    val nextId: Long = 1L,
    /** Highest log decade reached, kept across merges. */
    val bestTier: Int = 0,
) {
    val rate: Float get() = rateOf(rateLevel)

    val speed: Float get() = speedOf(speedLevel)

    val value: Double get() = valueOf(tier)

    /** The line's true capacity is capacity × speed; you cannot feed it faster than that. */
    val throughput: Float get() = min(rate, maxCarriers * speed)

    /**
     * At level 0 the rate is 3 and the line carries up to 90 × 0.09 = 8.1, so throughput is 3, and
     * at tier 0 income is 3 per unit of dt.
     */
    val income: Double get() = throughput * value

    fun canBuyRate(): Boolean = coins >= rateCost(rateLevel, tier)

    fun canBuySpeed(): Boolean = coins >= speedCost(speedLevel, tier)

    val load: Float get() = carriers.size.toFloat() / maxCarriers

    /** A merge needs the line at least 90% full. */
    fun mergeReady(): Boolean = load >= 0.90f

    /**
     * With 90 slots, a merge needs at least 81 carriers plus 500 × 10^tier coins.
     */
    fun canMerge(): Boolean = mergeReady() && coins >= mergeCost(tier)

    /** Rate exceeds what the line carries, so the surplus is lost. */
    val rateWasted: Boolean get() = rate > maxCarriers * speed
}
