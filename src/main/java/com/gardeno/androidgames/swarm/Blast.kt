package com.gardeno.androidgames.swarm

/** A blast at (x, y) that killed `killed` units; `life` defaults to 0.45. */
data class Blast(val x: Float, val y: Float, val killed: Int, val life: Float = 0.45f)
