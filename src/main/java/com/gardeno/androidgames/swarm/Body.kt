package com.gardeno.androidgames.swarm

/** A body with an id, a position (x, y) and a velocity (vx, vy). */
data class Body(val id: Long, val x: Float, val y: Float, val vx: Float, val vy: Float)
