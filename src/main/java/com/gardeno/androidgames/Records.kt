package com.gardeno.androidgames

import android.content.Context
import android.content.SharedPreferences

/** Tiny on-device high-score store (SharedPreferences). */
object Records {
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("records", Context.MODE_PRIVATE)

    /**
     * A failed read returns the caller's default instead of throwing.
     */
    fun get(context: Context, key: String, default: Int): Int =
        runCatching { prefs(context).getInt(key, default) }.getOrDefault(default)

    /** Keep the larger value (for "higher is better" records). */
    fun keepBest(context: Context, key: String, value: Int) {
        if (value > get(context, key, 0)) put(context, key, value)
    }

    /** Keep the smaller value, 0 meaning "none yet" (for "lower is better" records). */
    fun keepLowest(context: Context, key: String, value: Int) {
        // Zero and negatives are never stored, so 0 keeps meaning "none yet".
        if (value <= 0) return
        val best = get(context, key, 0)
        // A stored 0 or less counts as empty, so the first positive value always wins.
        if (best <= 0 || value < best) put(context, key, value)
    }

    fun put(context: Context, key: String, value: Int) {
        // Write failures are swallowed.
        runCatching { prefs(context).edit().putInt(key, value).apply() }
    }
}
