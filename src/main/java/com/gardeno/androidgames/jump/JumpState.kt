package com.gardeno.androidgames.jump

/** Full UI state. [pegs] = holes still holding a marble. [selected] = the peg a
 * player tapped to move; [history] = the moves played so far (for undo);
 * [playback] = the last move, played back on the board. */
data class JumpState(
    val pegs: Set<Hole>,
    val selected: Hole? = null,
    val history: List<Play> = emptyList(),
    val playback: Playback? = null,
)
