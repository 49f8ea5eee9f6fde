package com.gardeno.androidgames.rush

/** A blow at battlefield position [x], on a [row], struck by a unit of [side]
 * from position [from]. [ranged] distinguishes a travelling shot from a melee
 * strike; [counter] marks a counter-attack. Short-lived: lasts [life]. */
data class Hit(val x: Float, val row: Int, val side: Side, val from: Float,
               val ranged: Boolean, val counter: Boolean = false, val life: Float = 0.22f)
