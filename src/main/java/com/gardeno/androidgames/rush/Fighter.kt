package com.gardeno.androidgames.rush

/** A living fighter of [side] on a [row]. [hp] is this individual's own health.
 * [age] is its age index; its effective stats are [power]× the troop's base.
 * [x] is its position on the battlefield axis. [cooldown] is the seconds until
 * its next shot (0 = ready); [walked] and [striking] drive its animation. */
data class Fighter(
    val id: Long,
    val side: Side,
    val troop: Troop,
    val row: Int,
    val age: Int,
    val x: Float,
    val hp: Float,
    val cooldown: Float = 0f,
    val walked: Float = 0f,
    val striking: Float = 0f,
) {
    /** Age multiplier of this individual. */
    val power: Float get() = agePower(age)
    /** Its personal cap: the troop's base health scaled by [power]. */
    val maxHp: Float get() = troop.maxHp * power
    /** Its personal blow: the troop's base damage scaled by [power]. */
    val damage: Float get() = troop.damage * power
}
