package com.gardeno.androidgames.rush

/** How a fight stands: still going, their keep has fallen, or yours has. */
enum class Outcome { RUNNING, WON, LOST }
