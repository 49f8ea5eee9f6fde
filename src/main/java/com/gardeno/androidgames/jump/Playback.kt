package com.gardeno.androidgames.jump

/** The solver move being replayed. [reversed] = the move is played backward. */
data class Playback(val move: Move, val reversed: Boolean)
