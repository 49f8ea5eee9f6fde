package com.gardeno.androidgames.rush

/** The two armies: the player's marches toward higher x, the enemy's toward lower x. */
enum class Side { PLAYER, ENEMY }
