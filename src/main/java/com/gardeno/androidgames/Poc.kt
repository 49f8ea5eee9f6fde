package com.gardeno.androidgames

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** One gameplay proof of concept. */
data class Poc(
    val id: String,
    val title: String,
    val description: String,
    val accent: Color,
    val mark: @Composable () -> Unit,
    val screen: @Composable () -> Unit,
)
