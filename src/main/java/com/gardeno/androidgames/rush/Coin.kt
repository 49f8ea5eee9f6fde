package com.gardeno.androidgames.rush

/** A floating reward worth [amount], shown at [x] on [row] for [side]; it fades
 * out over [life]. */
data class Coin(val x: Float, val row: Int, val side: Side, val amount: Int, val life: Float = 0.9f)
