package com.gardeno.androidgames.jump

/** An applied [move] along with the marble layout ([pegs]) that goes with it. */
data class Play(val pegs: Set<Hole>, val move: Move)
