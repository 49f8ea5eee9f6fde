/*
 * Tests the Flip puzzle rules. cross yields a cell and its orthogonal neighbours clipped to the
 * board, flip toggles those cells in the lit set, and FlipState.tap counts moves and starts the
 * next level once the board is solved.
 */
package com.gardeno.androidgames.flip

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
class FlipRulesTest {
    @Test
    fun crossLosesWhatFallsOffTheEdgesAndCorners() {
        // An inner cell gives 5 cells, an edge cell 4 and a corner 3; (4, 4) losing two neighbours
        // shows 4 is the last index on both axes.
        assertEquals(5, cross(Cell(2, 2)).size)
        assertEquals(setOf(Cell(2, 0), Cell(1, 0), Cell(3, 0), Cell(2, 1)), cross(Cell(2, 0)).toSet())
        assertEquals(setOf(Cell(4, 4), Cell(3, 4), Cell(4, 3)), cross(Cell(4, 4)).toSet())
        // Flipping is its own undo.
        val lit = setOf(Cell(0, 0), Cell(3, 3))
        assertEquals(lit, flip(flip(lit, Cell(1, 0)), Cell(1, 0)))
    }

    @Test
    fun tapCountsClearsAndOnASolvedBoardStartsTheNextLevel() {
        val board = FlipState(lit = cross(Cell(0, 0)).toSet(), level = 3, moves = 2, par = 3)
        // A tap at (5, 0), outside the board, returns the same instance.
        assertSame(board, board.tap(Cell(5, 0)))
        // lit is exactly the cross of (0, 0), so tapping (0, 0) clears it: solved, with moves
        // going from 2 to 3.
        val solved = board.tap(Cell(0, 0))
        assertTrue(solved.solved)
        assertEquals(3, solved.moves)
        // Any tap on a solved board starts the next level: level 4, moves reset to 0, par 4, not
        // solved.
        val next = solved.tap(Cell(2, 2), Random(4))
        assertEquals(4, next.level)
        assertEquals(0, next.moves)
        assertEquals(4, next.par)
        assertFalse(next.solved)
    }

    @Test
    fun aScrambledBoardIsNeverAlreadySolved() {
        // One scramble tap lights one whole cross.
        assertTrue(scramble(1, Random(0)).size in 3..5)
        // Across 20 seeds and several levels, a fresh level always has some cell lit.
        for (seed in 0 until 20) for (level in listOf(1, 2, 8, 25, 40)) {
            assertTrue(startLevel(level, Random(seed)).lit.isNotEmpty())
        }
        // newFlip(0, ...) starts at level 1.
        assertEquals(1, newFlip(0, Random(3)).level)
    }
}
