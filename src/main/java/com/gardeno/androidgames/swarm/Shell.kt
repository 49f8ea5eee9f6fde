package com.gardeno.androidgames.swarm

/** A shell at (x, y) moving with velocity (vx, vy) toward its target (tx, ty). */
data class Shell(val x: Float, val y: Float, val tx: Float, val ty: Float, val vx: Float, val vy: Float)
