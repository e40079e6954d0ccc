package com.evmeno.browser.web

import android.webkit.WebView

import com.evmeno.browser.core.Article
import com.evmeno.browser.core.ArticleText

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/** Runs the reader script and parses the payload, or null when it cannot run. */
suspend fun WebView.extractArticle(script: String): Article? =
    suspendCancellableCoroutine { continuation ->
        runCatching {
            // The script keeps running after cancellation, so a late result is dropped when the
            // continuation is inactive.
            evaluateJavascript(script) { raw ->
                if (continuation.isActive) {
                    // runCatching absorbs a resume that loses a race with cancellation.
                    runCatching { continuation.resume(ArticleText.parsePayload(raw)) }
                }
            }
        }.onFailure {
            // The script could not be started: resolve with null so the caller is not left waiting.
            if (continuation.isActive) continuation.resume(null)
        }
    }
