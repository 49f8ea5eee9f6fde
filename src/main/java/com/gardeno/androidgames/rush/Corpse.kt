package com.gardeno.androidgames.rush

/** A lying body that fades out over [life]. The corpse remembers its owning
 * [side], its [troop], its [row], its [age] and its position [x]. */
data class Corpse(val side: Side, val troop: Troop, val row: Int, val age: Int, val x: Float, var life: Float)
