package com.gardeno.androidgames

import androidx.compose.ui.graphics.Color

// The same palette under the lower-case names the screens import; dim is the footer's quieter text.
val background = Background
val panel = Panel
val line = Line
val ink = Ink
val muted = Muted
val dim = Color(0xFF5C6673)
val player = Player
val enemy = Enemy
val lamp = Lamp
val peg = Peg
val blade = Blade
val drone = Drone
