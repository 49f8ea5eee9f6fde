package com.gardeno.androidgames.grid

/** A square of the 8×8 board: column [x], row [y]. */
data class Pos(val x: Int, val y: Int)
