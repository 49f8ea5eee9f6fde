package com.gardeno.androidgames.swarm

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.gardeno.androidgames.Records

/**
 * Gestion du tap :
 *  - en cours : envoyer
 *  - en fin de partie : nouvelle partie
 *
 * `holding` est levé tant que le doigt reste posé.
 */
class SwarmPointerHandler(
    private val context: Context,
    private val fallen: MutableList<Body>,
    private val seen: HashMap<Long, Float>,
    private val state: MutableState<SwarmState>,
    private val best: MutableIntState,
    private val wonIn: MutableIntState,
    private val holding: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            awaitFirstDown()
            // A tap after the game has ended starts a new game instead of sending, and leaves
            // `holding` lowered.
            if (state.value.outcome != Outcome.RUNNING) {
                best.intValue = Records.get(context, "swarm.best.seconds", 0)
                wonIn.intValue = 0
                state.value = newSwarm()
                // Leftovers from the finished game must not carry into the new one.
                fallen.clear()
                seen.clear()
            } else {
                state.value = state.value.send()
                holding.value = true
            }
            try {
                var event = awaitPointerEvent()
                // Any finger still down keeps `holding` raised; it drops only once every pointer
                // has lifted, or when the handler is restarted mid-hold.
                while (event.changes.any { it.pressed }) event = awaitPointerEvent()
            } finally {
                holding.value = false
            }
        }
    }
}
