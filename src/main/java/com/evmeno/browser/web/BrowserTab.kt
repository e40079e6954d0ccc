package com.evmeno.browser.web

import android.webkit.WebView
import android.webkit.WebViewClient
import android.view.ViewGroup
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.evmeno.browser.core.WebAddress
import com.evmeno.browser.data.SavedTab

/** One browser tab: a remembered [WebView] plus its observable state. */
class BrowserTab(
    saved: SavedTab,
    val isPrivate: Boolean,
) {
    val id: String = saved.id
    var url by mutableStateOf(saved.url)
    var title by mutableStateOf(saved.title)
    var home by mutableStateOf(saved.home)
    /**
     * 1f counts as settled; doUpdateVisitedHistory commits a same-host URL only when progress is
     * 1f.
     */
    var progress by mutableFloatStateOf(1f)
    /**
     * Null means no view is attached: archive() then keeps url, and pause() and resume() do
     * nothing.
     */
    var web: WebView? = null

    // Read and written from WebView worker threads.
    @Volatile var httpAuthority: String? = null
    /** The site the user asked for. */
    @Volatile var requestSite: String? = null
    /** The exact URL the current load was requested for. */
    var requested: String? = null
    /** The HTTPS address a load was upgraded to, if any. */
    var httpsUpgrade: WebAddress? = null
    /** The page the renderer currently shows. */
    var committed: String? = null

    var canBack by mutableStateOf(false)
    var canForward by mutableStateOf(false)
    var failure by mutableStateOf<PageFailure?>(null)
    var findQuery = ""
    /** Match state of the in-page find. */
    var findResult by mutableStateOf<FindResult?>(null)

    /** Persisted record: the committed page, or [url] only when no WebView is attached. */
    fun archive(): SavedTab =
        SavedTab(id, url = committed ?: if (web != null) null else url, title = title, home = home)

    fun pause() = web?.onPause()

    fun resume() = web?.onResume()

    /**
     * [rendererGone]: the WebView's renderer is dead, so loading is not stopped and the
     * listeners and clients are not reset before the view is destroyed.
     */
    fun destroy(rendererGone: Boolean = false) {
        // The view is detached from its parent before it is destroyed.
        web?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            if (!rendererGone) {
                view.stopLoading()
                view.setDownloadListener(null)
                view.webChromeClient = null
                // A bare client replaces this tab's client, so late callbacks no longer reach the
                // controller.
                view.webViewClient = WebViewClient()
            }
            view.destroy()
        }
        // Cleared last so archive() falls back to url from now on.
        web = null
    }
}
