package com.gardeno.androidgames.flip

/**
 * A board is won when its set is empty, so "lit" names what the player is moving a cell
 * out of.
 *
 * par is the tap count the board was actually generated with. Because it starts solved
 * and is built by toggling cells, *some* solution of at most that many taps is
 * guaranteed to exist; it is not claimed to be the optimum.
 */
data class FlipState(
    val lit: Set<Cell>,
    val level: Int,
    val moves: Int,
    val par: Int,
    val solved: Boolean = false,
)
