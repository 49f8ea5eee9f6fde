/*
 * Builds CATALOG, the fixed, ordered list of games. Each entry is a Poc holding a string id, a
 * display name, a one-line note, an icon, a mark lambda that forwards its single argument to that
 * game's own mark function, and a trailing lambda that creates the game's screen. The six ids are
 * distinct lower-case strings, each matching the name of the game's package.
 */
package com.gardeno.androidgames

import com.gardeno.androidgames.flip.FlipScreen
import com.gardeno.androidgames.flip.flipMark
import com.gardeno.androidgames.flux.FluxScreen
import com.gardeno.androidgames.flux.fluxMark
import com.gardeno.androidgames.grid.GridScreen
import com.gardeno.androidgames.grid.gridMark
import com.gardeno.androidgames.jump.JumpScreen
import com.gardeno.androidgames.jump.jumpMark
import com.gardeno.androidgames.rush.RushScreen
import com.gardeno.androidgames.rush.rushMark
import com.gardeno.androidgames.swarm.SwarmScreen
import com.gardeno.androidgames.swarm.swarmMark

/**
 * The list order is the order the entries are written here. Flux reuses the Player icon that Grid
 * also has, so icons do not tell entries apart, but ids do.
 */
val CATALOG = listOf(
    Poc(
        id = "grid",
        name = "Grid",
        note = "8x8, turn by turn. Step onto an enemy to kill it, or it kills you.",
        icon = Player,
        mark = { gridMark(it) },
    ) { GridScreen() },
    Poc(
        id = "jump",
        name = "Jump",
        note = "Peg solitaire. Jump one peg over another to take it. Leave one.",
        icon = Peg,
        mark = { jumpMark(it) },
    ) { JumpScreen() },
    Poc(
        id = "rush",
        name = "Rush",
        note = "Three fronts, real time. Pick where, pick what, break their keep.",
        icon = Blade,
        mark = { rushMark(it) },
    ) { RushScreen() },
    Poc(
        id = "swarm",
        name = "Swarm",
        note = "One button. Weight, steering, and a gun that leads its shots.",
        icon = Drone,
        mark = { swarmMark(it) },
    ) { SwarmScreen() },
    Poc(
        id = "flux",
        name = "Flux",
        note = "An idle where the traffic on the road is the number.",
        icon = Player,
        mark = { fluxMark(it) },
    ) { FluxScreen() },
    Poc(
        id = "flip",
        name = "Flip",
        note = "5x5 lights. A tap flips a cross of five. Turn the whole board off.",
        icon = Lamp,
        mark = { flipMark(it) },
    ) { FlipScreen() },
)
