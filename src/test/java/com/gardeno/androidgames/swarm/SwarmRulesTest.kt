/*
 * Checks the rules of a SwarmState: send places bodies on the gate, step moves them and resolves
 * keep hits and shell blasts, and pickTarget decides how many shells the battery fires and where.
 * Each test builds a state, calls one move, and asserts on the result. A refused move, or any move
 * after the game ends, is expected to return the same instance.
 */
package com.gardeno.androidgames.swarm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// In the sandbox like every test: outside it, the stdlib probes the host's android.os.Build.
@RunWith(RobolectricTestRunner::class)
class SwarmRulesTest {
    /**
     * The fourth Body argument is fixed at 0, and vy defaults to 0.
     */
    private fun body(id: Long, x: Float, y: Float, vy: Float = 0f) = Body(id, x, y, 0f, vy)

    @Test
    fun sendTakesTheFirstFreeSpotOfTheGate() {
        val one = newSwarm().send()
        // A fresh swarm holds 75 in stock, and one send uses one.
        assertEquals(74, one.stock)
        assertEquals(29.9f, one.bodies.single().x, 1e-4f)
        assertEquals(172f, one.bodies.single().y, 1e-4f)
        // The gate's spots sit 3.8 apart, starting at x 29.9 = 28 + 0.5 × 3.8, so the second body
        // goes to x 33.7.
        assertEquals(33.7f, one.send().bodies.last().x, 1e-4f)

        // Fills all 55 gate spots, in 5 rows of 11, so send has nowhere to place a body.
        val gate = (0 until 5).flatMap { row -> (0 until 11).map { col -> body(row * 11L + col, 28f + (col + 0.5f) * 3.8f, 172f + row * 3.8f) } }
        val crowded = SwarmState(bodies = gate)
        assertSame(crowded, crowded.send())
        val empty = SwarmState(stock = 0)
        assertSame(empty, empty.send())
    }

    @Test
    fun bodiesReachingTheKeepHurtItAndShellsBlastWhatIsNear() {
        // A body at y 26 moving at -10 reaches the keep within one 0.05 s step, and the keep ends
        // at 96.
        val arrived = SwarmState(bodies = listOf(body(1, 50f, 26f, vy = -10f))).step(0.05f)
        assertTrue(arrived.bodies.isEmpty())
        assertEquals(96f, arrived.keepHp)
        assertEquals(1, arrived.arrived)
        assertEquals(Outcome.RUNNING, arrived.outcome)

        // This shell starts 3.5 short of its target at y 100 and moves 70 × 0.05 = 3.5 a step, so
        // it lands this step. It kills the body at y 100 but not the one 30 away.
        val shell = Shell(50f, 96.5f, 50f, 100f, 0f, 70f)
        val hit = SwarmState(bodies = listOf(body(1, 50f, 100f), body(2, 50f, 130f)), shells = listOf(shell)).step(0.05f)
        assertEquals(listOf(2L), hit.bodies.map { it.id })
        assertEquals(1, hit.lost)
        assertEquals(1, hit.blasts.single().killed)
        assertTrue(hit.shells.isEmpty())

        // At the 0.05 s frame cap a shell moves 3.5 a step and still lands on a long shot.
        val long = Shell(50f, 18f, 50f, 58.25f, 0f, 70f)
        // Each advance returns the shells still flying and the points where shells landed. The
        // 40.25 gap takes 11.5 steps of 3.5, yet exactly one landing, at the target, appears
        // within 20 steps.
        val flight = generateSequence(listOf(long) to emptyList<Pair<Float, Float>>()) { it.first.advance(0.05f) }
        assertEquals(50f to 58.25f, flight.take(20).flatMap { it.second }.single())
    }

    @Test
    fun theKeepFallingWinsEvenAsTheLastBodyGoes() {
        // The last body brings a keep with 4 hp to 0, and the outcome is a win even though stock
        // and bodies are both spent.
        val last = SwarmState(stock = 0, keepHp = 4f, bodies = listOf(body(1, 50f, 26f, vy = -10f))).step(0.05f)
        assertEquals(Outcome.WON, last.outcome)
        assertEquals(0f, last.keepHp)
        // With nothing in stock and no bodies on the field, the game is lost.
        assertEquals(Outcome.LOST, SwarmState(stock = 0).step(0.05f).outcome)
        val over = SwarmState(outcome = Outcome.LOST)
        assertSame(over, over.step(0.05f))
    }

    @Test
    fun theBatteryFansItsShotsAtTheBusiestBodyInRange() {
        val state = SwarmState()
        // A body at y 90 is out of range, so no shell is fired; one at y 60 draws a single shell
        // aimed at its spot.
        assertTrue(state.pickTarget(listOf(body(1, 50f, 90f))).isEmpty())
        val lone = state.pickTarget(listOf(body(1, 50f, 60f)))
        assertEquals(1, lone.size)
        assertEquals(50f, lone[0].tx, 1e-3f)
        assertEquals(60f, lone[0].ty, 1e-3f)
        assertEquals(70f, lone[0].vy, 1e-3f)

        // A pair farther off outranks a nearer lone body.
        val pair = state.pickTarget(listOf(body(1, 50f, 40f), body(2, 70f, 70f), body(3, 71f, 70f)))
        assertTrue(pair.single().tx >= 70f)

        // Packs n bodies on a 0.5 grid, four to a row. Five bodies draw 2 shells and thirteen draw
        // 4.
        fun pack(n: Int) = List(n) { body(it.toLong(), 50f + (it % 4) * 0.5f, 60f + (it / 4) * 0.5f) }
        assertEquals(2, state.pickTarget(pack(5)).size)
        assertEquals(4, state.pickTarget(pack(13)).size)
    }
}
