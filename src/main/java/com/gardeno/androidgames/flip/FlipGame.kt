package com.gardeno.androidgames.flip

import kotlin.random.Random

const val size = 5

private val board = 0 until size

fun Cell.isOnBoard(): Boolean = x in board && y in board

/**
 * Touching a lamp toggles it and its orthogonal neighbours. Neighbours off the board
 * don't exist, so a tap on an edge flips four lamps and a corner three, rather than
 * silently flipping something invisible.
 */
fun cross(cell: Cell): List<Cell> =
    listOf(
        cell,
        Cell(cell.x - 1, cell.y),
        Cell(cell.x + 1, cell.y),
        Cell(cell.x, cell.y - 1),
        Cell(cell.x, cell.y + 1),
    ).filter(Cell::isOnBoard)

/**
 * A level of 0 or below would scramble zero taps and leave startLevel looping forever on an empty
 * board, so it is raised to 1.
 */
fun newFlip(level: Int, random: Random = Random.Default): FlipState =
    startLevel(level.coerceAtLeast(1), random)

fun FlipState.tap(cell: Cell, random: Random = Random.Default): FlipState {
    // An off-board tap changes nothing and does not count as a move.
    if (!cell.isOnBoard()) return this
    // A solved board is a finished level; one more tap starts the next.
    if (solved) return startLevel(level + 1, random)

    val next = flip(lit, cell)
    return copy(lit = next, moves = moves + 1, solved = next.isEmpty())
}

fun startLevel(level: Int, random: Random): FlipState {
    var board = scramble(level, random)
    // A scrambled board that happens to read as finished would start a level that never
    // asks anything of the player. Scrambling again is cheaper than calling it designed.
    while (board.isEmpty()) board = scramble(level, random)

    return FlipState(lit = board, level = level, moves = 0, par = level)
}

/**
 * Builds a board by tapping [taps] random cells onto an empty (and therefore solved)
 * board. Because the board started solved, every such board is solvable by the same
 * taps in some order — the generator can't produce an unwinnable level. [taps] is
 * also the par: the number of taps this board was built with.
 */
fun scramble(taps: Int, random: Random): Set<Cell> {
    // Taking a prefix of the shuffled cells picks distinct cells, so no scramble tap undoes an
    // earlier one. Only 25 cells exist, so a level past 25 still scrambles with 25 taps while par
    // stays equal to the level.
    val all = buildList {
        for (y in board) for (x in board) add(Cell(x, y))
    }.shuffled(random)

    return all.take(taps).fold(emptySet<Cell>(), ::flip)
}

/** Toggles [cell] and its neighbours. The single rule the whole puzzle rests on. */
fun flip(lit: Set<Cell>, cell: Cell): Set<Cell> =
    lit.toMutableSet().apply {
        for (target in cross(cell)) {
            // remove returns false for an unlit cell, which is then lit, so each target toggles
            // once.
            if (!remove(target)) add(target)
        }
    }
