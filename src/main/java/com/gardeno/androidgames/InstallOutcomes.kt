package com.gardeno.androidgames

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Carries install outcomes from [InstallReceiver] to the UI: `null` means success, any other
 * value is a message to show. `replay = 1` lets a collector that subscribes late still see the
 * last outcome.
 */
object InstallOutcomes {
    /**
     * Replay keeps only the newest outcome.
     */
    private val stream = MutableSharedFlow<String?>(replay = 1, extraBufferCapacity = 4)
    val failures: SharedFlow<String?> = stream

    fun report(detail: String?) {
        // tryEmit never suspends, so the receiver can report directly.
        stream.tryEmit(detail)
    }
}
