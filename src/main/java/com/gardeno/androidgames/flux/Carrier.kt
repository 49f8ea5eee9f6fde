package com.gardeno.androidgames.flux

/**
 * A carrier rides the continuous branch from 0 (input) to 1 (output).
 * [lane] is its sideways offset in [-1, 1].
 */
data class Carrier(
    val id: Long,
    val at: Float,
    val lane: Float,
)
