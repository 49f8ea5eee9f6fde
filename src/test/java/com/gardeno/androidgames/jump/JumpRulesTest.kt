/*
 * Tests the peg-jump rules on JumpState. landings lists holes two away in a line, over a peg, into
 * an empty hole. tap selects, reselects, deselects or jumps, undo reverses the last jump, and hint
 * turns the position into text. start is newJump's opening board, whose hole (3, 3) is empty.
 */
package com.gardeno.androidgames.jump

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// In the sandbox like every test: outside it, the stdlib probes the host's android.os.Build.
@RunWith(RobolectricTestRunner::class)
class JumpRulesTest {
    private val start = newJump()

    @Test
    fun landingsAreTwoAwayInALineOverAPegOntoAnEmptyHole() {
        // From (3, 1) the only landing is the empty hole (3, 3); (3, 3) itself and (2, 2) have
        // none.
        assertEquals(listOf(Hole(3, 3)), start.landings(Hole(3, 1)))
        assertTrue(start.landings(Hole(3, 3)).isEmpty())
        assertTrue(start.landings(Hole(2, 2)).isEmpty())
        // Over an empty hole there is no jump.
        val gap = JumpState(setOf(Hole(3, 1), Hole(3, 5)))
        assertTrue(gap.landings(Hole(3, 1)).isEmpty())
    }

    @Test
    fun tapSelectsDropsAndJumps() {
        // Tapping the selected peg deselects it, tapping another peg moves the selection, and (0,
        // 0) returns the same instance.
        val picked = start.tap(Hole(3, 1))
        assertEquals(Hole(3, 1), picked.selected)
        assertNull(picked.tap(Hole(3, 1)).selected)
        assertEquals(Hole(1, 3), picked.tap(Hole(1, 3)).selected)
        assertSame(picked, picked.tap(Hole(0, 0)))

        // A jump removes the moving peg and the peg it passes over, fills the landing, counts a
        // move, clears the selection and records a forward Playback.
        val jumped = picked.tap(Hole(3, 3))
        assertEquals(start.pegs - Hole(3, 1) - Hole(3, 2) + Hole(3, 3), jumped.pegs)
        assertEquals(1, jumped.moves)
        assertNull(jumped.selected)
        assertEquals(Playback(Move(Hole(3, 1), Hole(3, 2), Hole(3, 3)), reversed = false), jumped.playback)

        // An empty hole that is not a landing only drops the selection.
        val dropped = jumped.tap(Hole(5, 3)).tap(Hole(3, 1))
        assertEquals(jumped.pegs, dropped.pegs)
        assertNull(dropped.selected)
    }

    @Test
    fun undoRestoresThePegsExactly() {
        assertSame(start, start.undo())
        // The second jump goes from (1, 2) over (2, 2) into (3, 2), which the first jump emptied.
        val twice = start.tap(Hole(3, 1)).tap(Hole(3, 3)).tap(Hole(1, 2)).tap(Hole(3, 2))
        assertEquals(2, twice.moves)
        val once = twice.undo()
        assertEquals(start.tap(Hole(3, 1)).tap(Hole(3, 3)).pegs, once.pegs)
        assertEquals(1, once.moves)
        // Undo marks its playback as reversed, and a second undo restores the starting pegs; undo
        // on the starting board returns the same instance.
        assertEquals(true, once.playback?.reversed)
        assertEquals(start.pegs, once.undo().pegs)
    }

    @Test
    fun hintTellsTheWinBeforeTheDeadEndAndCountsMoves() {
        // One peg left is the win and is checked first; two pegs with no jumps is a dead end.
        assertEquals("Nothing left to take. That is the win.", JumpState(setOf(Hole(3, 3))).hint())
        val stuck = JumpState(setOf(Hole(2, 0), Hole(4, 6)))
        assertEquals("2 pegs left in 0 moves · undo and try another line", stuck.hint())
        // A selected peg with no landings gets its own hint; otherwise the hint counts moves,
        // singular for one.
        assertEquals("That peg has nowhere to go. Tap another.", start.tap(Hole(3, 2)).hint())
        val one = start.tap(Hole(3, 1)).tap(Hole(3, 3))
        assertEquals("1 move", one.hint())
        assertEquals("2 moves", one.tap(Hole(1, 2)).tap(Hole(3, 2)).hint())
    }
}
