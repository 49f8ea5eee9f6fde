/*
 * Checks the rules of a RushState through its public moves: one step of combat and keep damage,
 * deploy and advanceAge with their refusals, and the two enemy choices, pressedRow and answerTo.
 * Each test builds a state with the field and fighter helpers, calls one move, and asserts on the
 * state it returns. Every step is given Random(0), so each run sees the same sequence of random
 * numbers. Where a move is refused, or the game is already over, the test expects the same
 * instance back.
 */
package com.gardeno.androidgames.rush

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// In the sandbox like every test: outside it, the stdlib probes the host's android.os.Build.
@RunWith(RobolectricTestRunner::class)
class RushRulesTest {
    /** A quiet field: the enemy saves for a brute it can't yet pay for. */
    private fun field(vararg fighters: Fighter, gold: Float = 0f, playerHp: Float = 950f, enemyHp: Float = 950f) =
        RushState(
            fighters = fighters.toList(), gold = gold, enemyGold = 0f,
            playerBaseHp = playerHp, enemyBaseHp = enemyHp, enemyWants = Plan(Troop.BRUTE, 0), nextId = 100L,
        )

    /**
     * Arguments reach Fighter in the order id, side, troop, row, age, x, hp; a default fighter is
     * age 1 in row 0 with full hp.
     */
    private fun fighter(id: Long, side: Side, troop: Troop, x: Float, row: Int = 0, age: Int = 1, hp: Float = troop.maxHp) =
        Fighter(id, side, troop, row, age, x, hp)

    @Test
    fun aCounterBlowKillsAndTheKillPaysABounty() {
        val s = field(
            fighter(1, Side.PLAYER, Troop.RUNNER, 50f),
            fighter(2, Side.ENEMY, Troop.ARCHER, 52f, age = 2, hp = 26f),
        )
        // The runner at x 50 and the archer at x 52 are close enough to trade blows in a single
        // 0.1 s step.
        val next = s.step(0.1f, Random(0))
        // A runner strikes an archer three times over (27 > 26); the archer had already shot back.
        assertEquals(listOf(1L), next.fighters.map { it.id })
        // The runner loses exactly one archer hit scaled by 1.25, so it survives the exchange.
        assertEquals(Troop.RUNNER.maxHp - Troop.ARCHER.damage * 1.25f, next.fighters[0].hp, 1e-3f)
        // Gold starts at 0 here, so all of it is the bounty: 0.7 of the archer's cost, scaled by
        // 1.25.
        assertEquals(Troop.ARCHER.cost * 0.7f * 1.25f, next.gold, 1e-3f)
        // The coin shows that bounty truncated to an Int.
        assertEquals(listOf((Troop.ARCHER.cost * 0.7f * 1.25f).toInt()), next.coins.map { it.amount })
        assertTrue(next.hits.any { it.counter && it.side == Side.PLAYER })
    }

    @Test
    fun keepDamageIsCappedAndTheEnemyKeepFallingFirstWins() {
        // Both keeps are near death and each runner stands at the far end of its lane, so both
        // keeps fall in the same step.
        val s = field(
            fighter(1, Side.PLAYER, Troop.RUNNER, 93f),
            fighter(2, Side.ENEMY, Troop.RUNNER, 7f, row = 2),
            playerHp = 1f, enemyHp = 5f,
        )
        val next = s.step(0.1f, Random(0))
        // Neither keep goes below 0, even though the damage exceeds what was left.
        assertEquals(0f, next.enemyBaseHp)
        assertEquals(0f, next.playerBaseHp)
        assertEquals(2f, next.gold, 1e-3f)
        assertEquals(Outcome.WON, next.outcome)
        // Once the game is decided, step returns the state unchanged.
        assertSame(next, next.step(0.1f, Random(0)))

        val lost = field(fighter(2, Side.ENEMY, Troop.BRUTE, 7f), playerHp = 1f).step(0.1f, Random(0))
        assertEquals(Outcome.LOST, lost.outcome)
    }

    @Test
    fun deployAndAdvanceAgeAreRefusedWithoutGoldRoomOrAFight() {
        // A runner costs 30 gold (100 becomes 70 below), so 29 is one short.
        val broke = field(gold = 29f)
        assertSame(broke, broke.deploy(Troop.RUNNER, 1))
        // Twenty-two player fighters already on the field leave no room for a deploy, even with
        // 200 gold.
        val crowded = field(*Array(22) { fighter(it.toLong(), Side.PLAYER, Troop.ARCHER, 10f) }, gold = 200f)
        assertSame(crowded, crowded.deploy(Troop.RUNNER, 1))
        val over = field(gold = 200f).copy(outcome = Outcome.LOST)
        assertSame(over, over.deploy(Troop.RUNNER, 1))
        assertSame(over, over.advanceAge())

        // Row 7 lands in row 2, and one deploy yields three fighters placed 2.4 apart, backward
        // from x 7.
        val hired = field(gold = 100f).deploy(Troop.RUNNER, 7)
        assertEquals(70f, hired.gold)
        listOf(7f, 4.6f, 2.2f).zip(hired.fighters.map { it.x }).forEach { (x, at) -> assertEquals(x, at, 1e-4f) }
        assertTrue(hired.fighters.all { it.row == 2 && it.side == Side.PLAYER })

        assertSame(broke, broke.advanceAge())
        // At age 1, advancing costs 35 gold: 40 becomes 5.
        val aged = field(gold = 40f).advanceAge()
        assertEquals(2, aged.age)
        assertEquals(5f, aged.gold)
        // Age 5 cannot advance, even with 1000 gold.
        val last = field(gold = 1000f).copy(age = 5)
        assertSame(last, last.advanceAge())
    }

    @Test
    fun theEnemyHoldsItsRowUnlessAnotherIsClearlyWorse() {
        val near = field(fighter(1, Side.PLAYER, Troop.RUNNER, 50f, row = 2))
        // A lone runner in row 2 pulls the enemy from row 0 to row 2.
        assertEquals(2, near.pressedRow(Side.PLAYER, 0))
        val both = field(
            fighter(1, Side.PLAYER, Troop.RUNNER, 50f, row = 2),
            fighter(2, Side.PLAYER, Troop.RUNNER, 45f, row = 0),
        )
        // With runners in both rows 2 and 0, row 0 is not clearly worse, so the enemy stays there.
        assertEquals(0, both.pressedRow(Side.PLAYER, 0))
        assertEquals(1, field().pressedRow(Side.PLAYER, 1))
        val enemyHeavy = field(fighter(1, Side.ENEMY, Troop.RUNNER, 50f, row = 0))
        // A current row of -1, with only an enemy fighter in row 0, yields row 1.
        assertEquals(1, enemyHeavy.pressedRow(Side.PLAYER, -1))
    }

    @Test
    fun theAnswerBeatsWhatTheyFieldMost() {
        // Each troop is beaten by exactly one other troop.
        assertTrue(Troop.entries.all { t -> Troop.entries.count { it.beats == t } == 1 })
        val s = field(
            fighter(1, Side.PLAYER, Troop.BRUTE, 30f, row = 1),
            fighter(2, Side.PLAYER, Troop.ARCHER, 20f, row = 1),
            fighter(3, Side.PLAYER, Troop.ARCHER, 22f, row = 1),
            fighter(4, Side.PLAYER, Troop.BRUTE, 30f, row = 0),
        )
        // Row 1 holds two archers and one brute, so the answer is the troop that beats archers;
        // row 0 holds only a brute.
        assertEquals(Troop.RUNNER, s.answerTo(Side.PLAYER, 1, Random(0)))
        assertEquals(Troop.ARCHER, s.answerTo(Side.PLAYER, 0, Random(0)))
    }
}
