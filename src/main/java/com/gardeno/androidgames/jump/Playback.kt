package com.gardeno.androidgames.jump

/** The last move, played back on the board. [reversed] = the move is played backward. */
data class Playback(val move: Move, val reversed: Boolean)
