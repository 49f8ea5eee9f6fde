package com.gardeno.androidgames.rush

/** A planned [troop] on a given [row]. */
data class Plan(val troop: Troop, val row: Int)
