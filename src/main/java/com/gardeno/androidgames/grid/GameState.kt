package com.gardeno.androidgames.grid

/**
 * Everything the screen needs to draw, and everything the rules need to advance.
 *
 * [best] is the deepest level the player has reached. It is carried along through
 * every [newGame]/restart instead of being recomputed.
 */
data class GameState(
    val player: Pos,
    val enemies: List<Pos>,
    val level: Int,
    val best: Int,
    val lives: Int = 3,
    val dead: Boolean = false,
)
