/*
 * Holds one immutable snapshot of a swarm game, with defaults for every field; all fields are
 * vals, so any change needs a new instance.
 */
package com.gardeno.androidgames.swarm

data class SwarmState(
    val time: Float = 0f,
    val bodies: List<Body> = emptyList(),
    val shells: List<Shell> = emptyList(),
    val blasts: List<Blast> = emptyList(),
    val stock: Int = 75,
    val keepHp: Float = 100f,
    val cooldown: Float = 1.4f,
    val arrived: Int = 0,
    val lost: Int = 0,
    val nextId: Long = 1,
    val outcome: Outcome = Outcome.RUNNING,
) {
    /**
     * False once the game has ended, even with stock left, and false at zero stock while still
     * running.
     */
    fun canSend(): Boolean = outcome == Outcome.RUNNING && stock > 0
}
