/*
 * Compose UI tests of three real-time games run inside MainActivity. Each test opens a game from
 * the home list, turns off the test clock's auto-advance and then moves virtual time in explicit
 * steps, asserting on the texts the game shows. runUntil polls shown and calls step one second at
 * a time until a text appears or the limit is reached. Records are seeded through the same store
 * the games read, so best-score texts are predictable.
 */
package com.gardeno.androidgames

import android.content.Context
import androidx.compose.ui.test.click
import androidx.compose.ui.test.down
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.up
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Rush, Swarm and Flux run a frame loop, so the test steps the clock by hand. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp-xhdpi")
class FrameGamesTest {
    init {
        // Runs before the rule property below is initialised, so MainActivity's update check
        // already uses this loopback address on port 1 and stays off the network.
        System.setProperty("androidgames.releases", "http://127.0.0.1:1/")
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Idles before and after advancing so pending recomposition settles on both sides of the jump;
     * ms is the compose test clock's virtual time, not real time.
     */
    private fun step(ms: Long) {
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(ms)
        rule.waitForIdle()
    }

    private fun shown(text: String) =
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Steps in one-second frames' worth until [text] shows, for at most [seconds]. */
    private fun runUntil(text: String, seconds: Int) {
        var waited = 0
        while (!shown(text) && waited < seconds) {
            step(1000)
            waited++
        }
        // Asserting after the loop makes a run that hit the limit fail here, naming the text that
        // never appeared.
        rule.onNodeWithText(text, substring = true).assertExists()
    }

    private fun open(game: String) {
        rule.onNodeWithText("PoC Lab").assertExists()
        // Auto-advance is turned off before the game opens, so the game's frames move only when
        // step advances the clock.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText(game).performClick()
        // A short step lets the game screen compose its first frame.
        step(100)
    }

    @Test
    fun rushHiresAgesUpLosesToTheEnemyAndFightsAgain() {
        // A seeded best time makes the header read "best 40s" without first playing a full game.
        Records.put(context, "rush.best.seconds", 40)
        open("Rush")
        rule.onNodeWithText("120 gold").assertExists()
        rule.onNodeWithText("0s   best 40s").assertExists()
        // Tapping "far" and then "Runner" hires a unit: gold drops from 120 to 90 and the field
        // count reads 3/24.
        rule.onNodeWithText("far").performClick()
        rule.onNodeWithText("Runner").performClick()
        step(100)
        rule.onNodeWithText("90 gold").assertExists()
        rule.onNodeWithText("age 1 of 5   field 3/24").assertExists()
        // Advancing the age also costs gold, 35 here (90 to 55).
        rule.onNodeWithText("Advance to age 2").performClick()
        step(100)
        rule.onNodeWithText("age 2 of 5   field 3/24").assertExists()
        rule.onNodeWithText("55 gold").assertExists()
        // Left alone after that, the enemy deploys, marches and breaks the player's keep.
        runUntil("Your keep is down.", 300)
        rule.onNodeWithText("you 0 ", substring = true).assertExists()
        // Fighting again restores 120 gold and empties the field.
        rule.onNodeWithText("tap to fight again").performClick()
        step(100)
        rule.onNodeWithText("120 gold").assertExists()
        rule.onNodeWithText("age 1 of 5   field 0/24").assertExists()
    }

    @Test
    fun swarmSendsOnePoursTheRestWinsAndStartsAgain() {
        open("Swarm")
        // The colony starts at 75; one tap in the middle of the field sends one, leaving 74.
        rule.onNodeWithText("75 left").assertExists()
        rule.onNodeWithText("no record yet").assertExists()
        // The field fills the middle of the screen.
        rule.onRoot().performTouchInput { click(center) }
        step(100)
        rule.onNodeWithText("74 left").assertExists()
        // Hold the finger down to pour the rest of the colony, and keep it there past the end.
        rule.onRoot().performTouchInput { down(center) }
        runUntil("The keep is down.", 60)
        rule.onRoot().performTouchInput { up() }
        // The win stores a positive time under swarm.best.seconds, and the screen reports it as a
        // new best.
        rule.onNodeWithText("best yet", substring = true).assertExists()
        assertTrue(Records.get(context, "swarm.best.seconds", 0) > 0)
        // After the win, a tap and one second start a fresh round back at 75.
        rule.onRoot().performTouchInput { click(center) }
        step(1000)
        rule.onNodeWithText("75 left").assertExists()
    }

    @Test
    fun fluxRunsReleasesAndBuysFlow() {
        // A seeded best tier makes the header read "best 2".
        Records.put(context, "flux.best.tier", 2)
        open("Flux")
        rule.onNodeWithText("12").assertExists()
        rule.onNodeWithText("road 0/90   best 2").assertExists()
        // A tap on the field puts one carrier on the road, counted as 1 of 90.
        rule.onRoot().performTouchInput { click(center) }
        step(50)
        rule.onNodeWithText("road 1/90   best 2").assertExists()
        // Flow costs 6 of the 12 coins and raises the rate, which releases carriers on its own.
        rule.onNodeWithText("Flow").performClick()
        step(50)
        // 6.0 coins remain after the 6-coin buy, and the Flow button now carries the texts 7.0 and
        // 3.4/s.
        rule.onNodeWithText("6.0").assertExists()
        rule.onNode(hasText("Flow") and hasText("7.0") and hasText("3.4/s")).assertExists()
        // After two seconds the road shows 8 carriers, none of them added by taps.
        step(2000)
        rule.onNodeWithText("road 8/90   best 2").assertExists()
    }
}
