package com.evmeno.browser.web

import android.content.Context

import java.io.BufferedReader
import java.io.InputStreamReader

/** Loads the bundled reader script once and keeps it for later calls. */
object ReaderScript {
    @Volatile private var cached: String? = null

    fun load(context: Context): String {
        // Concurrent first calls may each read the asset; any of the equal copies can be kept.
        cached?.let { return it }
        val script = context.applicationContext.assets.open("reader.js")
            .bufferedReader().use { it.readText() }
        cached = script
        return script
    }
}
