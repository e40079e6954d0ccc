/*
 * Shared web helpers: an empty uncached response for refused requests, and a main-thread executor.
 */
package com.evmeno.browser.web

import android.content.Context
import android.os.Handler
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream
import java.util.concurrent.Executor

fun blockedResponse(status: Int, reason: String): WebResourceResponse =
    WebResourceResponse(
        "text/plain",
        "UTF-8",
        status,
        reason,
        mapOf("Cache-Control" to "no-store"),
        ByteArrayInputStream(ByteArray(0)),
    )

/**
 * Each task is posted through a new Handler on the context's main looper, so it runs later on the
 * main thread.
 */
@Suppress("DEPRECATION")
internal fun Context.mainExecutorCompat(): Executor =
    Executor { runnable -> Handler(mainLooper).post(runnable) }
