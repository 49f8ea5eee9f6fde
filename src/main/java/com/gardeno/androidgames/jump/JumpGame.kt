package com.gardeno.androidgames.jump

/*
 * Peg solitaire: thirty-three holes, one peg missing to start. A peg may jump
 * another along a line and take it; you win by being left with one.
 */

/** The 33 holes of the cross, 0 .. 6 in each direction. */
val HOLES: Set<Hole> = (0 until 7).flatMap { y ->
    (0 until 7).map { x -> Hole(x, y) }
}.filterTo(mutableSetOf()) { it.onBoard() }

val CENTRE: Hole = Hole(3, 3)

/** Inside the 7×7 square and on one of the two three-wide arms of the cross. */
fun Hole.onBoard(): Boolean =
    x in 0 until 7 && y in 0 until 7 && (x in 2..4 || y in 2..4)

/** Every hole filled except the centre. */
fun newJump(): JumpState = JumpState(HOLES - CENTRE)

val JumpState.remaining: Int get() = pegs.size

/**
 * Any single peg wins, wherever it stands.
 */
val JumpState.won: Boolean get() = pegs.size == 1

/** Jumps made so far. */
val JumpState.moves: Int get() = history.size

/** Simply no move left, won or not: the line has run out. */
val JumpState.over: Boolean get() = !hasMoves()

/** Where the peg on [from] can land: two holes away in a line, over a peg, onto an empty hole. */
fun JumpState.landings(from: Hole): List<Hole> {
    if (from !in pegs) return emptyList()
    // Only orthogonal jumps are allowed, never diagonal.
    val vectors = listOf(
        Hole(from.x + 2, from.y),
        Hole(from.x - 2, from.y),
        Hole(from.x, from.y + 2),
        Hole(from.x, from.y - 2),
    )
    // Each difference is ±2, so the midpoint from jumpedBetween is exact.
    return vectors.filter { landing ->
        landing.onBoard() &&
            landing !in pegs &&
            jumpedBetween(from, landing) in pegs
    }
}

/** The peg a jump crosses; always on the board when the endpoints are. */
fun jumpedBetween(from: Hole, to: Hole): Hole =
    Hole((from.x + to.x) / 2, (from.y + to.y) / 2)

fun JumpState.hasMoves(): Boolean = pegs.any { landings(it).isNotEmpty() }

/**
 * Tap a peg to pick it up, or tap it again to put it down; tap a landing to jump
 * and take; tap any other empty hole to drop the selection.
 */
fun JumpState.tap(hole: Hole): JumpState {
    if (!hole.onBoard()) return this
    // Tapping any peg, even while another is held, moves the selection to it.
    if (hole in pegs) {
        return copy(selected = if (selected == hole) null else hole)
    }
    val from = selected ?: return this
    // An empty hole that is not a landing drops the selection rather than leaving it held.
    if (hole !in landings(from)) return copy(selected = null)

    // The history stores the pegs from before the jump, so undo() restores them exactly.
    val move = Move(from = from, over = jumpedBetween(from, hole), to = hole)
    return copy(
        pegs = (pegs - move.from - move.over) + move.to,
        selected = null,
        history = history + Play(pegs, move),
        playback = Playback(move, reversed = false),
    )
}

/** Take back the last jump, to try another line. */
fun JumpState.undo(): JumpState {
    if (history.isEmpty()) return this
    val played = history.last()
    return copy(
        pegs = played.pegs,
        selected = null,
        history = history.dropLast(1),
        playback = Playback(played.move, reversed = true),
    )
}

/** The line of text under the board, describing the current position. */
fun JumpState.hint(): String = when {
    // The win is tested before over, because a lone peg also has no moves.
    won -> "Nothing left to take. That is the win."

    over -> "$remaining pegs left in $moves moves · undo and try another line"

    selected != null && landings(selected).isEmpty() ->
        "That peg has nowhere to go. Tap another."

    selected != null -> "Tap a ring: the peg lands there and takes the one it jumps over."

    moves == 0 -> "Tap a peg to pick it up. The goal is to be left with a single peg."

    moves == 1 -> "1 move"

    else -> "$moves moves"
}
