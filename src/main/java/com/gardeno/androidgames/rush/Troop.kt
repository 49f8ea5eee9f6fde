package com.gardeno.androidgames.rush

/**
 * What a side can hire, in button order. [cost] buys a [squad] of bodies; [maxHp] and [damage]
 * are an age-1 body's; [range] and [speed] are in field units (0..100), speed per second; a body
 * strikes once every [attackEvery] seconds. Only archers shoot.
 */
enum class Troop(
    val label: String,
    val cost: Int,
    val squad: Int,
    val maxHp: Float,
    val damage: Float,
    val range: Float,
    val speed: Float,
    val attackEvery: Float,
) {
    RUNNER("Runner", 30, 3, 45f, 9f, 3f, 11f, 0.7f),
    ARCHER("Archer", 45, 2, 30f, 12f, 22f, 7f, 1.2f),
    BRUTE("Brute", 60, 1, 200f, 30f, 3.5f, 6f, 1.5f);

    /** The one troop this one strikes three times as hard: each is beaten by exactly one other. */
    val beats: Troop
        get() = when (this) {
            RUNNER -> ARCHER
            ARCHER -> BRUTE
            BRUTE -> RUNNER
        }
}
