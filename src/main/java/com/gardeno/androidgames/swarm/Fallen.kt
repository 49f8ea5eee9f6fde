package com.gardeno.androidgames.swarm

/** Something fallen at (x, y), rotated by `angle`, with a mutable `age`. */
data class Fallen(val x: Float, val y: Float, val angle: Float, var age: Float)
