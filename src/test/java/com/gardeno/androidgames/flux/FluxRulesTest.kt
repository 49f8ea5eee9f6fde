/*
 * Tests the Flux state rules. step advances time, releases carriers while keeping a fractional
 * remainder in spill, and pays out arrivals. buyRate, buySpeed, nudge and merge each return the
 * same instance when refused.
 */
package com.gardeno.androidgames.flux

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// In the sandbox like every test: outside it, the stdlib probes the host's android.os.Build.
@RunWith(RobolectricTestRunner::class)
class FluxRulesTest {
    /**
     * Carriers with ids 0 until count, all at position at.
     */
    private fun road(count: Int, at: Float = 0f) = List(count) { Carrier(it.toLong(), at, 0f) }

    @Test
    fun stepCarriesFractionalReleasesOver() {
        // From newFlux(0), half a second leaves one carrier and 0.5 in spill. The next half second
        // completes the remainder: three carriers with ids 1 to 3, and spill back to 0.
        val half = newFlux(0).step(0.5f)
        assertEquals(1, half.carriers.size)
        assertEquals(0.5f, half.spill, 1e-4f)
        val whole = half.step(0.5f)
        assertEquals(3, whole.carriers.size)
        assertEquals(0f, whole.spill, 1e-4f)
        assertEquals(listOf(1L, 2L, 3L), whole.carriers.map { it.id })
    }

    @Test
    fun aFullRoadLosesItsReleasesAndRefusesANudge() {
        // At maxCarriers, releases are dropped rather than kept in spill, and nudge returns the
        // same state. An empty road accepts a nudge.
        val full = FluxState(carriers = road(maxCarriers), nextId = 100L)
        val stepped = full.step(1f)
        assertEquals(maxCarriers, stepped.carriers.size)
        assertEquals(0f, stepped.spill, 1e-4f)
        assertSame(full, full.nudge())
        assertEquals(1, FluxState().nudge().carriers.size)
    }

    @Test
    fun arrivalsPayTheTierValueAndCountAsRecent() {
        // The two carriers at 0.999 arrive within 0.1 s. At tier 2 they pay 200 in total, 100
        // each, and each arrival records the pre-step time 3 in recent. The carrier at 0 stays.
        val s = FluxState(coins = 0.0, tier = 2, carriers = road(2, at = 0.999f) + road(1), time = 3f)
        val next = s.step(0.1f)
        assertEquals(200.0, next.coins, 1e-9)
        assertEquals(2L, next.delivered)
        assertEquals(listOf(3f, 3f), next.recent)
        assertEquals(1, next.carriers.size)
    }

    @Test
    fun buyingAndMergingAreRefusedUntilAffordableAndReady() {
        // 5.9 coins buys neither upgrade; 6.0 buys exactly one rate level and leaves 0.
        val poor = FluxState(coins = 5.9)
        assertSame(poor, poor.buyRate())
        assertSame(poor, poor.buySpeed())
        val rate = FluxState(coins = 6.0).buyRate()
        assertEquals(1, rate.rateLevel)
        assertEquals(0.0, rate.coins, 1e-9)

        // A merge needs both carriers and coins: plenty of coins with an empty road is refused,
        // and so are 81 carriers with 499 coins.
        val rich = FluxState(coins = 1e6, rateLevel = 20)
        assertSame(rich, rich.merge())
        val readyButPoor = FluxState(coins = 499.0, carriers = road(81))
        assertSame(readyButPoor, readyButPoor.merge())
        // A merge from 600 coins leaves 100, so it cost 500. It raises tier and bestTier to 1 and
        // cuts the rate level to levelBelow(20, 3).
        val merged = FluxState(coins = 600.0, rateLevel = 20, carriers = road(81), bestTier = 0).merge()
        assertEquals(1, merged.tier)
        assertEquals(1, merged.bestTier)
        assertEquals(100.0, merged.coins, 1e-9)
        assertEquals(levelBelow(20, 3), merged.rateLevel)
    }

    @Test
    fun levelBelowFindsTheRateAThirdAsHigh() {
        // From level 20, a third of the rate is level 11. Levels 0 and 5 both give 0.
        assertEquals(11, levelBelow(20, 3))
        assertEquals(0, levelBelow(0, 3))
        assertEquals(0, levelBelow(5, 3))
    }
}
