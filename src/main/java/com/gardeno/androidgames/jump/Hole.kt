package com.gardeno.androidgames.jump

/** A hole of the 7×7 square the cross sits in: column [x], row [y]. */
data class Hole(val x: Int, val y: Int)
