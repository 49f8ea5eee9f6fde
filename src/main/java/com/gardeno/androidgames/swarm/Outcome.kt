package com.gardeno.androidgames.swarm

/** How a round stands: still going, the keep has fallen, or the colony is spent. */
enum class Outcome { RUNNING, WON, LOST }
