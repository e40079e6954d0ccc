/*
 * Turns one tab's WebView callbacks into BrowserController calls, first parsing each URL into a
 * WebAddress and dropping any event whose URL does not parse. The controller decides main-frame
 * navigation and answers every resource request. Start, commit, history and finish events feed
 * pageStarted, pageCommitted and updateNavigation. Main-frame errors become a FailureType passed
 * to pageFailed. The tab's committed, home, progress, failure and requested fields are state
 * shared with the controller, and they decide whether a later callback commits or fails the page.
 */
package com.evmeno.browser.web

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evmeno.browser.core.WebAddress

/** Routes WebView lifecycle events back to the controller, which owns navigation policy. */
class BrowserWebClient(
    private val browser: BrowserController,
    private val tab: BrowserTab,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe navigations load only for web schemes; everything else is blocked.
        if (!request.isForMainFrame) return when (request.url.scheme?.lowercase()) {
            "http", "https", "about", "data", "blob" -> false
            else -> true
        }
        // An unparseable main-frame URL returns true, which cancels the load. Otherwise the
        // controller's answer is returned as is, so true stops the WebView from loading the
        // address.
        val address = WebAddress.parse(request.url.toString()) ?: return true
        return browser.overrideNavigation(tab, address, request.method)
    }

    /**
     * WebView calls this on a worker thread for every request, subresources included. A null
     * answer lets the WebView fetch the resource itself.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? = browser.intercept(tab, request)

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // If the URL fails to parse, pageStarted is never called, so the controller never learns
        // that the load began.
        WebAddress.parse(url)?.let { browser.pageStarted(tab, it) }
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        val address = WebAddress.parse(url) ?: return
        browser.pageCommitted(tab, address, committedTitle = view.title)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        // Navigation state is refreshed on every history update, before the gate below, so the
        // back and forward flags stay current even when nothing is committed.
        browser.updateNavigation(tab)
        // Once the page has settled, same-host history updates commit the new URL.
        if (tab.committed != null && !tab.home && tab.progress == 1f && tab.failure == null) {
            val recorded = WebAddress.parse(url)?.host
            val given = WebAddress.parse(tab.committed ?: "")?.host
            if (recorded == given) {
                WebAddress.parse(url)?.let { browser.pageCommitted(tab, it, committedTitle = view.title) }
            }
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        browser.updateNavigation(tab)
        // Commit again only when the finished page is the one already committed.
        val address = WebAddress.parse(url)
        // If view.url differs from url, this finish belongs to a page the view has already left,
        // so progress is not touched and nothing is committed.
        if (view.url == url && !tab.home && tab.failure == null) {
            tab.progress = 1f
            // A matching committed URL is committed again, which picks up the title the page has
            // once it finishes loading.
            if (address != null && tab.committed == address.url) {
                browser.pageCommitted(tab, address, committedTitle = view.title)
            }
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Errors from subresources and subframes are ignored, so they never replace the page with
        // a failure.
        if (!request.isForMainFrame) return
        val address = WebAddress.parse(request.url.toString()) ?: return
        // Only a handshake failure counts as a certificate failure. Every other code is reported
        // as a network failure.
        val handshake = error.errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
        // canUpgradeToHttp is true only for connect, timeout and I/O errors. A host-lookup error,
        // for example, gives false.
        val connectFailure = error.errorCode in listOf(
            WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_IO,
        )
        browser.pageFailed(
            tab,
            address,
            if (handshake) FailureType.CERTIFICATE else FailureType.NETWORK,
            canUpgradeToHttp = connectFailure,
        )
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        // Blocked cleartext is answered with 403 and this reason, which sets it apart from
        // a real server 403.
        if (!request.isForMainFrame ||
            response.statusCode != 403 ||
            response.reasonPhrase != "Cleartext blocked"
        ) {
            return
        }
        val address = WebAddress.parse(request.url.toString()) ?: return
        // The cleartext 403 fails the page only for an http address the controller refuses.
        // Otherwise the response is left to show as it is.
        if (address.scheme == "http" && !browser.httpAllowed(tab, address)) {
            browser.pageFailed(
                tab,
                address,
                FailureType.BLOCKED_HTTP,
                canUpgradeToHttp = request.method.equals("GET", ignoreCase = true),
            )
        }
    }

    @SuppressLint("WebViewClientOnReceivedSslError")
    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError,
    ) {
        // Certificate errors are always rejected.
        handler.cancel()
        // Only an error on the requested URL fails the page.
        val erroredUrl = error.url ?: return
        val address = WebAddress.parse(erroredUrl) ?: return
        // Certificate errors on any URL other than the exact requested one are cancelled without
        // failing the page.
        if (address.url != tab.requested) return
        browser.pageFailed(
            tab,
            address,
            FailureType.CERTIFICATE,
            canUpgradeToHttp = false,
        )
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Returning true keeps the app process alive after the renderer dies. The dead view is
        // handed to the controller, because it can no longer be used.
        browser.rendererGone(tab, view)
        return true
    }
}
