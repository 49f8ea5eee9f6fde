package com.gardeno.androidgames

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** One gameplay proof of concept. */
data class Poc(
    val id: String,
    val name: String,
    val note: String,
    val icon: Color,
    val mark: DrawScope.(Color) -> Unit,
    val screen: @Composable () -> Unit,
)
