package com.gardeno.androidgames.jump

/** A single jump: a marble at [from] leaps over the neighbour at [over] to [to]. */
data class Move(val from: Hole, val over: Hole, val to: Hole)
