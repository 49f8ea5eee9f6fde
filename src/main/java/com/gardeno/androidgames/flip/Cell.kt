package com.gardeno.androidgames.flip

/** A lamp of the 5×5 board: column [x], row [y]. */
data class Cell(val x: Int, val y: Int)
