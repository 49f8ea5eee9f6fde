/*
 * Tests the grid chase rules on GameState. move takes the target cell one step away, then enemies
 * advance. Landing on an enemy removes it, and a cleared board starts the next level.
 * advanceEnemies moves the nearest enemy first and costs one life per hit. restart repeats the
 * level while lives remain. state builds a live position with best equal to level.
 */
package com.gardeno.androidgames.grid

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// In the sandbox like every test: outside it, the stdlib probes the host's android.os.Build.
@RunWith(RobolectricTestRunner::class)
class GridRulesTest {
    private fun state(player: Pos, vararg enemies: Pos, level: Int = 1, lives: Int = 3) =
        GameState(player, enemies.toList(), level = level, best = level, lives = lives)

    @Test
    fun moveIsOneStepOnTheBoardAndNothingWhileDead() {
        val s = state(Pos(0, 0), Pos(7, 7))
        // A target off the board and a target two cells away both return the same instance, and so
        // does any move while dead.
        assertSame(s, s.move(Pos(-1, 0)))
        assertSame(s, s.move(Pos(2, 0)))
        val dead = s.copy(dead = true)
        assertSame(dead, dead.move(Pos(1, 1)))
        // After a valid move, the enemy at (7, 7) closes in diagonally to (6, 6).
        val moved = s.move(Pos(1, 1))
        assertEquals(Pos(1, 1), moved.player)
        assertEquals(listOf(Pos(6, 6)), moved.enemies)
    }

    @Test
    fun steppingOntoAnEnemyKillsItAndAClearedBoardIsTheNextLevel() {
        val s = state(Pos(4, 4), Pos(4, 3), Pos(0, 0))
        // Stepping onto (4, 3) removes that enemy, and the one at (0, 0) then closes to (1, 1).
        assertEquals(listOf(Pos(1, 1)), s.move(Pos(4, 3)).enemies)

        // Clearing the last enemy on level 2 gives level 3, raises best and keeps lives. The
        // player is placed at (4, 4), and three enemies spawn at a distance of at least 3.
        val cleared = state(Pos(4, 4), Pos(4, 3), level = 2, lives = 2).move(Pos(4, 3), Random(1))
        assertEquals(3, cleared.level)
        assertEquals(3, cleared.best)
        assertEquals(2, cleared.lives)
        assertEquals(Pos(4, 4), cleared.player)
        assertEquals(3, cleared.enemies.size)
        assertTrue(cleared.enemies.all { distance(it, cleared.player) >= 3 })
    }

    @Test
    fun enemiesAdvanceNearestFirstAndBlockEachOther() {
        // Listed far first: the near one must move first so the far one can take its square.
        val column = state(Pos(4, 4), Pos(4, 1), Pos(4, 2)).advanceEnemies()
        assertEquals(setOf(Pos(4, 3), Pos(4, 2)), column.enemies.toSet())
        // Both head for (4, 3); the second finds it taken and waits.
        val blocked = state(Pos(4, 4), Pos(4, 2), Pos(5, 2)).advanceEnemies()
        // The blocked enemy stays put, and the player is not caught.
        assertEquals(setOf(Pos(4, 3), Pos(5, 2)), blocked.enemies.toSet())
        assertFalse(blocked.dead)
    }

    @Test
    fun aHitCostsOneLifeHoweverManyReachThePlayer() {
        // Both enemies reach the player on the same turn, yet only one life is lost and they keep
        // their squares.
        val hit = state(Pos(4, 4), Pos(3, 3), Pos(5, 5)).advanceEnemies()
        assertTrue(hit.dead)
        assertEquals(2, hit.lives)
        assertEquals(setOf(Pos(3, 3), Pos(5, 5)), hit.enemies.toSet())
    }

    @Test
    fun restartReplaysTheLevelWithLivesLeftElseStartsOver() {
        // With a life left, restart repeats level 3 without spending another life and keeps best.
        val retry = state(Pos(4, 4), level = 3, lives = 1).copy(dead = true, best = 5).restart(Random(2))
        assertEquals(3, retry.level)
        assertEquals(1, retry.lives)
        assertEquals(5, retry.best)
        assertFalse(retry.dead)
        // With no lives left, the game starts over at level 1 with 3 lives and still keeps best 5.
        val over = state(Pos(4, 4), level = 3, lives = 0).copy(dead = true, best = 5).restart(Random(2))
        assertEquals(1, over.level)
        assertEquals(3, over.lives)
        assertEquals(5, over.best)
    }
}
