/*
 * Drives MainActivity under Robolectric on a fixed 400×1000 dp screen and checks what a user would
 * see through the Compose semantics tree. It covers the home list, leaving a game by the bar and
 * by the system back key, and short plays of Grid, Jump and Flip. Every test starts from home,
 * which the @Before check confirms. Board squares are picked by their position among clickable
 * nodes without text, so the indexes depend on the order the layout emits them. Grid and Flip then
 * read stored values through Records.get with the application context.
 */
package com.gardeno.androidgames

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home, navigation and the turn-based games, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp-xhdpi")
class AppJobsTest {
    /**
     * This runs while the test object is built, before any test launches the activity.
     */
    init {
        // No release host here: the check fails fast against a closed port on this machine.
        System.setProperty("androidgames.releases", "http://127.0.0.1:1/")
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun waitForHome() {
        // Each test begins by asserting that the home title is there once the rule has launched
        // the activity.
        rule.onNodeWithText("PoC Lab").assertExists()
    }

    /**
     * Returns a boolean instead of asserting, so loops and branches can test for text that may be
     * absent or present more than once.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The board's squares, in reading order: the clickable nodes that carry no text. */
    private fun square(index: Int): SemanticsNodeInteraction =
        rule.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[index]

    @Test
    fun homeListsSixGamesAboutAndFooter() {
        // Each title has to match exactly one node, because assertExists on onNodeWithText fails
        // on zero or on several matches.
        for (title in listOf("Grid", "Jump", "Rush", "Swarm", "Flux", "Flip")) {
            rule.onNodeWithText(title).assertExists()
        }
        rule.onNodeWithText("Peg solitaire. Jump one peg over another to take it. Leave one.").assertExists()
        rule.onNodeWithText("About this build").assertExists()
        rule.onNodeWithText("source.example/games").assertExists()
    }

    @Test
    fun gameOpensFromItsRowAndBothBacksReturnHome() {
        rule.onNodeWithText("Grid").performClick()
        rule.onNodeWithText("Level 1").assertExists()
        // Opening a game replaces the home list, so its title must be gone.
        assertTrue(!shown("PoC Lab"))
        rule.onNodeWithText("← Back").performClick()
        rule.onNodeWithText("PoC Lab").assertExists()

        rule.onNodeWithText("Jump").performClick()
        rule.onNodeWithText("32 pegs").assertExists()
        // The system back key must land on the same home screen as the bar's back control.
        Espresso.pressBack()
        rule.onNodeWithText("PoC Lab").assertExists()
    }

    @Test
    fun gridStepsUntilAKillOrAHitThenRetries() {
        rule.onNodeWithText("Grid").performClick()
        // The player starts on (4, 4); stepping between (4, 3) and (4, 4) lets the enemy close in.
        var taps = 0
        // Matching is exact, so the loop ends once no node reads exactly "Level 1", or after 16
        // taps.
        while (shown("Level 1") && taps < 16) {
            // Index is row × 8 + column: 28 is (4, 3) on even taps and 36 is (4, 4) on odd taps.
            square(if (taps % 2 == 0) 3 * 8 + 4 else 4 * 8 + 4).performClick()
            taps++
        }
        when {
            shown("Dead — tap to retry level 1") -> {
                // On the dead screen, a tap on the first square restarts level 1.
                square(0).performClick()
                rule.onNodeWithText("Level 1").assertExists()
            }
            else -> {
                rule.onNodeWithText("Level 2").assertExists()
                // Reaching level 2 must store 2 under grid.best; 1 is the default when nothing is
                // stored.
                assertEquals(2, Records.get(context, "grid.best", 1))
            }
        }
    }

    @Test
    fun jumpTakesAPegThenUndoes() {
        rule.onNodeWithText("Jump").performClick()
        rule.onNodeWithText("Tap a peg to pick it up. The goal is to be left with a single peg.").assertExists()
        // Holes in reading order: (3, 1) is the fifth, the empty centre (3, 3) the seventeenth.
        square(4).performClick()
        rule.onNodeWithText("Tap a ring: the peg lands there and takes the one it jumps over.").assertExists()
        // This lands the peg in the centre, which takes the peg between them.
        square(16).performClick()
        rule.onNodeWithText("31 pegs").assertExists()
        rule.onNodeWithText("1 move").assertExists()
        // Undo restores the taken peg, so the count goes back to 32.
        rule.onNodeWithText("Undo").performClick()
        rule.onNodeWithText("32 pegs").assertExists()
    }

    @Test
    fun flipClearsLevelOneThenStartsLevelTwo() {
        rule.onNodeWithText("Flip").performClick()
        rule.onNodeWithText("Level 1").assertExists()
        // Level 1 is one cross: a tap on its centre clears it; any other tap is taken back.
        for (i in 0 until 25) {
            square(i).performClick()
            // The loop breaks straight after the clearing tap, so that tap is not undone.
            if (shown("Clear — tap for level 2")) break
            square(i).performClick()
        }
        rule.onNodeWithText("Clear — tap for level 2").assertExists()
        // Any square advances once the level is clear; the first one is used.
        square(0).performClick()
        rule.onNodeWithText("Level 2").assertExists()
        assertEquals(2, Records.get(context, "flip.level", 1))
    }
}
