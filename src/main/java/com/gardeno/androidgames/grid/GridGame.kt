package com.gardeno.androidgames.grid

import kotlin.math.abs
import kotlin.math.sign
import kotlin.random.Random

// --- Board geometry ----------------------------------------------------------

fun Pos.isOnBoard(): Boolean = x in 0 until 8 && y in 0 until 8

/** Moves are counted in king moves, so diagonals are one step — like chess. */
fun distance(a: Pos, b: Pos): Int = maxOf(abs(a.x - b.x), abs(a.y - b.y))

// --- Game flow ---------------------------------------------------------------

fun newGame(best: Int, random: Random = Random.Default): GameState =
    startLevel(level = 1, best = best, lives = 3, random)

/**
 * Same rules, fresh board. With lives left the current level is replayed; with
 * none left, the run is over and they fall back to level 1 (the best stands either way).
 */
fun GameState.restart(random: Random = Random.Default): GameState =
    if (lives > 0) startLevel(level, best, lives, random)
    else startLevel(level = 1, best, lives = 3, random)

/** The player stands in the centre; there are as many enemies as the [level] number. */
fun startLevel(level: Int, best: Int, lives: Int, random: Random): GameState {
    // An 8×8 board has no single middle square; (4,4) is one of the four central ones, so the
    // player starts a step nearer the top-left edges.
    val player = Pos(4, 4)
    return GameState(
        player = player,
        enemies = spawn(level, player, random),
        level = level,
        best = maxOf(best, level),
        lives = lives,
    )
}

/**
 * Squares at distance 3 or more from (4,4) number 64 − 25 = 39, so take() quietly caps a level
 * above 39 at 39 enemies.
 */
fun spawn(count: Int, player: Pos, random: Random): List<Pos> {
    // Enemies start at least three steps away from the player.
    val free = buildList {
        for (y in 0 until 8) for (x in 0 until 8) {
            val pos = Pos(x, y)
            if (distance(pos, player) >= 3) add(pos)
        }
    }.shuffled(random)
    return free.take(count)
}

/**
 * The whole rule of the game: step onto an enemy and it dies, and then the
 * rest advance. Only a single step to a square on the board counts as a move.
 */
fun GameState.move(target: Pos, random: Random = Random.Default): GameState {
    // A dead state ignores every tap until restart() builds a fresh board.
    if (dead || !target.isOnBoard() || distance(player, target) != 1) return this
    val survivors = enemies.filterNot { it == target }
    // Clearing the board keeps the lives and puts the player back in the centre; startLevel raises
    // best if the new level passes it.
    if (survivors.isEmpty()) return startLevel(level + 1, best, lives, random)
    return copy(player = target, enemies = survivors).advanceEnemies()
}

/**
 * Each enemy steps one square towards the player — diagonals included, so they
 * close in exactly as fast as the player can run. They are processed nearest
 * first and filling a square blocks the next: a wall of pursuers, not overlaps.
 */
fun GameState.advanceEnemies(): GameState {
    // This starts with every enemy's square, moved or not, so an enemy still waiting to move
    // blocks its square.
    val occupied = enemies.toMutableSet()
    var killed = false
    // Nearest first lets the front enemy free its square before the one behind tries to enter it.
    val moved = enemies.sortedBy { distance(it, player) }.map { enemy ->
        val step = Pos(
            enemy.x + (player.x - enemy.x).sign,
            enemy.y + (player.y - enemy.y).sign,
        )
        when {
            // Reaching the player is checked before blocking, and the attacker stays where it
            // stood.
            step == player -> {
                killed = true
                enemy
            }

            step in occupied -> enemy
            else -> {
                // The old square is freed so a later, farther enemy may step into it.
                occupied.remove(enemy)
                occupied.add(step)
                step
            }
        }
    }
    // Any hit costs exactly one life this turn, however many enemies reached the player.
    return copy(enemies = moved, lives = if (killed) lives - 1 else lives, dead = killed)
}
