package com.gardeno.androidgames.rush

/** The entire simulation state, immutable. */
data class RushState(
    val fighters: List<Fighter>,
    val gold: Float,
    val enemyGold: Float,
    val playerBaseHp: Float,
    val enemyBaseHp: Float,
    /** The enemy AI's plan for its next move. */
    val enemyWants: Plan,
    val time: Float = 0f,
    val age: Int = 1,
    val enemyAge: Int = 1,
    val outcome: Outcome = Outcome.RUNNING,
    val nextId: Long = 1L,
    /** Transient hit events. */
    val hits: List<Hit> = emptyList(),
    val coins: List<Coin> = emptyList(),
) {
    /** Bodies a side has standing. */
    fun bodies(side: Side): Int = fighters.count { it.side == side }

    /** Whether the troop's squad still fits under the cap of 24 bodies per side. */
    fun hasRoom(side: Side, troop: Troop): Boolean = bodies(side) + troop.squad <= 24

    /** Can the player pay for this troop right now? */
    fun canAfford(troop: Troop): Boolean =
        outcome == Outcome.RUNNING && gold >= troop.cost && hasRoom(Side.PLAYER, troop)

    /** Body count of one side on one street. */
    fun bodies(side: Side, row: Int): Int = fighters.count { it.side == side && it.row == row }

    /**
     * How far a side's front line has advanced on a street, normalized 0..1 per side:
     * the player advances toward higher x, the enemy toward lower x.
     */
    fun pressure(side: Side, row: Int): Float {
        val mine = fighters.filter { it.side == side && it.row == row }
        // A side with nobody on this street has no pressure.
        if (mine.isEmpty()) return 0f
        // Fronts are measured over the 90-wide span from 5 to 95; a player front at x 50 gives (50
        // - 5) / 90 = 0.5, and positions past either end clamp to 0 or 1.
        val span = 90f
        return if (side == Side.PLAYER) {
            ((mine.maxOf { it.x } - 5f) / span).coerceIn(0f, 1f)
        } else {
            ((95f - mine.minOf { it.x }) / span).coerceIn(0f, 1f)
        }
    }

    val nextAgeCost: Int? get() = ageCost(age)
    fun canAdvance(): Boolean {
        // A null cost blocks advancing whatever the gold.
        val cost = nextAgeCost
        return outcome == Outcome.RUNNING && cost != null && gold >= cost
    }
}
