package com.gardeno.androidgames.swarm

/** A rock no body can cross, centred at (x, y) with radius r. */
data class Rock(val x: Float, val y: Float, val r: Float)
