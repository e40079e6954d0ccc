/*
 * Keeps the browser's regular and private tabs, which tab is active, and Compose-observable UI
 * state such as the pending download offer and a notice string id. Address-bar text, intents and
 * saved pages all pass through navigate, load and startLoad, where an HTTPS policy picks the
 * address and each tab's WebView is created on first use. Internal hooks such as pageStarted,
 * pageCommitted, pageFailed, intercept and overrideNavigation update a tab's requested, committed,
 * failure and HTTP-exception fields as page events arrive. Regular tabs are persisted through
 * archive after most changes, while private tabs use in-memory site settings that are reset when
 * the last private tab closes. While clearing is true, new tabs, navigation and intents are
 * refused until the profile data has been wiped.
 */
package com.evmeno.browser.web

import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.evmeno.browser.MainActivity
import com.evmeno.browser.R
import com.evmeno.browser.core.AddressInput
import com.evmeno.browser.core.AddressParser
import com.evmeno.browser.core.BrowserSettings
import com.evmeno.browser.core.HttpsPolicy
import com.evmeno.browser.core.WebAddress
import com.evmeno.browser.data.BrowserAssets
import com.evmeno.browser.data.BrowserData
import com.evmeno.browser.data.DownloadOffer
import com.evmeno.browser.data.Downloads
import com.evmeno.browser.data.Page
import com.evmeno.browser.data.SavedDownload
import com.evmeno.browser.data.SavedTab

class BrowserController(
    private val activity: MainActivity,
    val assets: BrowserAssets,
    val data: BrowserData,
) {
    private val profiles = WebProfiles(activity)
    val downloads = Downloads(activity)

    /**
     * The first element holds the saved tabs and the second holds the id of the last selected
     * regular tab.
     */
    private val restored = data.restoreTabs()
    private val mutableTabs = mutableStateListOf<BrowserTab>().apply {
        addAll(restored.first.map { BrowserTab(it, false) })
        // Ensures an empty regular home tab exists, because active is initialised with last {}
        // over such tabs and would throw without one.
        if (none { it.home && it.url == null }) add(emptyTab(isPrivate = false))
    }
    /**
     * Id of the regular tab to return to when leaving private mode; archive refreshes it.
     */
    private var lastRegular = restored.second
    private var activityResumed = true

    /**
     * Returns a snapshot copy, so callers can iterate it while close or clearBrowsingData change
     * mutableTabs.
     */
    val tabs: List<BrowserTab> get() = mutableTabs.toList()
    var active by mutableStateOf(mutableTabs.last { it.home && it.url == null })
        private set
    var offer by mutableStateOf<DownloadOffer?>(null)
        private set
    var notice by mutableStateOf<Int?>(null)
        private set
    var clearing by mutableStateOf(false)
        private set
    // Incremented on every external navigation.
    var externalNavigation by mutableStateOf(0L)
        private set

    /**
     * Private tabs start from the global settings without site preferences. This volatile copy is
     * what request paths read, and privateSettings mirrors it as Compose state; every later write
     * assigns both together.
     */
    @Volatile private var privateRequestSettings = data.settings.clearSitePreferences()
    private var privateSettings by mutableStateOf(privateRequestSettings)

    /**
     * Falls back to the last regular tab when lastRegular no longer exists. This relies on at
     * least one regular tab existing, which the constructor and close maintain.
     */
    private fun selectRegularTab() {
        val regular = tabs.filterNot { it.isPrivate }
        select(regular.firstOrNull { it.id == lastRegular }?.id ?: regular.last().id)
    }

    init {
        profiles.purgeOldPrivateProfiles()
        // The lambda reads httpsFirst on each call, so later settings changes apply without
        // reinstalling the policy.
        profiles.installServiceWorkerPolicy { data.settingsForRequest().httpsFirst }
    }

    fun activateInitialTab() = select(active.id)
    fun notify(message: Int) { notice = message }
    fun dismissNotice() { notice = null }

    /**
     * Selecting the current tab again still lazily loads it, resumes it and archives.
     */
    fun select(id: String) {
        val next = mutableTabs.firstOrNull { it.id == id } ?: return
        if (next !== active) {
            activity.fullscreen.hide()
            // find acts on active, so the old tab's matches must be cleared before active is
            // reassigned.
            if (active.findQuery.isNotEmpty()) find("")
            active.pause()
            offer = null
            active = next
        }
        // A restored tab has a url but no WebView until it is first shown, so it is loaded here.
        if (!next.home && next.web == null && next.failure == null) next.url?.let(WebAddress::parse)?.let { load(next, it) }
        if (activityResumed && !next.home) next.resume()
        archive()
    }

    fun newTab(isPrivate: Boolean = false): Boolean {
        if (clearing) return false
        if (isPrivate && !profiles.supportsPrivate) {
            notify(R.string.private_unavailable)
            return false
        }
        // Regular and private tabs are counted separately, so each mode has its own limit.
        if (tabs.count { it.isPrivate == isPrivate } >= BrowserData.MAX_NORMAL_TABS) {
            notify(R.string.tabs_limit)
            return false
        }
        val tab = emptyTab(isPrivate)
        mutableTabs.add(tab)
        select(tab.id)
        return true
    }

    fun close(id: String) {
        val tab = mutableTabs.firstOrNull { it.id == id } ?: return
        if (tab === active) {
            activity.fullscreen.hide()
            offer = null
        }
        // The index is taken before removal, so drop(closing) starts at the tab that followed. For
        // [A, B, C], closing B gives [A, C], and drop(1) yields C.
        val closing = mutableTabs.indexOf(tab)
        mutableTabs.remove(tab); tab.destroy()
        // Closing the last regular tab adds a fresh home tab, so at least one regular tab always
        // remains.
        if (tabs.all(BrowserTab::isPrivate)) mutableTabs.add(emptyTab(isPrivate = false))
        if (tab.isPrivate && mutableTabs.none(BrowserTab::isPrivate)) endPrivateSession()
        if (tab === active) {
            // Prefer the next tab of the same mode, then the last tab of that mode,
            // then the last regular tab.
            val next = mutableTabs.drop(closing).firstOrNull { it.isPrivate == tab.isPrivate }
                ?: mutableTabs.lastOrNull { it.isPrivate == tab.isPrivate }
                ?: tabs.last { !it.isPrivate }
            select(next.id)
        } else archive()
    }

    /**
     * The WebView is kept behind the home page, so forward can return to it without reloading.
     */
    fun showHome() { activity.fullscreen.hide(); active.home = true; active.pause(); archive() }

    fun submit(text: String) = when (val input = AddressParser.parse(text)) {
        is AddressInput.Open -> navigate(input.url)
        is AddressInput.Search -> search(input.query)
        AddressInput.Invalid -> notify(R.string.intent_invalid_url)
        AddressInput.Empty -> Unit
    }

    fun search(query: String) {
        if (query.isBlank()) return
        WebAddress.parse(data.settings.searchEngine.search(query))?.let(::navigate)
    }

    fun handleIntent(intent: Intent): Boolean {
        if (clearing) return false
        return when (intent.action) {
            Intent.ACTION_WEB_SEARCH -> {
                // The query is cut to 4096 characters before trimming; an absent or blank query
                // returns false.
                val query = intent.getStringExtra(SearchManager.QUERY)
                    ?.take(4096)?.trim().orEmpty()
                if (query.isBlank()) false else {
                    selectTabForExternalNavigation(); search(query); true
                }
            }
            Intent.ACTION_VIEW -> {
                val url = intent.dataString?.take(16384)
                url?.let(WebAddress::parse)?.let { selectTabForExternalNavigation(); navigate(it); true } ?: false
            }
            else -> false
        }
    }

    private fun selectTabForExternalNavigation() {
        // Opens a new regular tab while under the limit; otherwise it reuses the active tab, or
        // leaves private mode for the remembered regular tab. The counter lets observers react to
        // each external navigation.
        if (tabs.count { !it.isPrivate } < BrowserData.MAX_NORMAL_TABS) newTab() else if (active.isPrivate) selectRegularTab()
        externalNavigation++
    }

    fun open(page: Page) {
        WebAddress.parse(page.url)?.let(::navigate)
    }

    /**
     * User-started navigation drops the tab's HTTP exception and upgrade record; loads from
     * select, back or forward keep httpAuthority.
     */
    private fun navigate(address: WebAddress) {
        if (clearing) return
        active.httpAuthority = null
        active.httpsUpgrade = null
        load(active, address)
    }

    private fun load(tab: BrowserTab, address: WebAddress) {
        // When the policy prefers a different address, the original is kept in httpsUpgrade so a
        // failure can offer it as a fallback.
        val preferred = HttpsPolicy(data.settings.httpsFirst, tab.httpAuthority).preferred(address)
        tab.httpsUpgrade = address.takeUnless { it == preferred }
        startLoad(tab, preferred)
    }

    private fun startLoad(tab: BrowserTab, address: WebAddress) {
        activity.fullscreen.hide()
        // The fields are set before the WebView exists, so the UI shows the target even when
        // creating the view fails.
        tab.home = false; tab.failure = null; tab.requested = address.url; tab.url = address.url
        tab.requestSite = assets.domains.siteKey(address.host); tab.progress = .01f
        // If no WebView can be created, the tab shows a network failure instead.
        val web = tab.web ?: createWebView(tab) ?: return pageFailed(tab, address, FailureType.NETWORK, false)
        web.clearMatches()
        applyTextZoom(tab, address)
        if (activityResumed && tab === active) tab.resume()
        web.loadUrl(address.url)
    }

    /**
     * Returns true to cancel the WebView's own navigation. HTTPS always proceeds, and moving to
     * another authority drops the HTTP exception.
     */
    fun overrideNavigation(tab: BrowserTab, address: WebAddress, method: String): Boolean {
        if (tab.home || clearing) return true
        if (address.scheme == "https") {
            if (tab.httpAuthority != address.authority) tab.httpAuthority = null
            return false
        }
        if (httpAllowed(tab, address)) return false
        tab.httpAuthority = null
        // A non-GET cleartext request is cancelled outright and is never upgraded.
        if (!method.equals("GET", ignoreCase = true)) return true
        val upgrade = address.secure()
        // Fail instead of upgrading again when this address was already upgraded or its HTTPS form was just requested.
        if (tab.httpsUpgrade == address || upgrade.url == tab.requested) {
            pageFailed(tab, address, FailureType.BLOCKED_HTTP, canUpgradeToHttp = true, force = true)
        } else { tab.httpsUpgrade = address; startLoad(tab, upgrade) }
        return true
    }

    /**
     * Uses settingsForRequest rather than data.settings, unlike load.
     */
    internal fun httpAllowed(tab: BrowserTab, address: WebAddress) =
        HttpsPolicy(data.settingsForRequest().httpsFirst, tab.httpAuthority).allows(address)

    /**
     * Cleartext requests the policy refuses, including ones that fail to parse, get an empty 403
     * response while HTTPS-first is on.
     */
    internal fun intercept(tab: BrowserTab, request: WebResourceRequest): WebResourceResponse? {
        if (request.url.scheme.equals("http", ignoreCase = true) && data.settingsForRequest().httpsFirst) {
            if (WebAddress.parse(request.url.toString()).let { it == null || !httpAllowed(tab, it) }
            ) return blockedResponse(403, "Cleartext blocked")
        }
        // Main-frame and non-HTTP(S) requests are exempt from content blocking.
        if (request.isForMainFrame || !(request.url.scheme.equals("https", true) ||
                request.url.scheme.equals("http", true))) return null
        val host = request.url.host ?: return null
        // Before any site key is known, nothing is blocked.
        val site = tab.requestSite ?: return null
        val settings = settingsForRequest(tab)
        return if (assets.blocker.blocksResource(host, site, settings.blockingEnabled(site))) blockedResponse(204, "Blocked by Hop") else null
    }

    /**
     * A new page start resets the failure, progress and find result, and recomputes the site key
     * so redirects are blocked and zoomed by their own site.
     */
    internal fun pageStarted(tab: BrowserTab, address: WebAddress) {
        if (tab.home) return
        if (address.scheme == "https" && address.authority != tab.httpAuthority) tab.httpAuthority = null
        tab.requested = address.url
        tab.url = address.url
        tab.requestSite = assets.domains.siteKey(address.host)
        tab.failure = null
        tab.progress = .01f
        tab.findResult = null
        applyTextZoom(tab, address)
    }

    internal fun pageCommitted(tab: BrowserTab, address: WebAddress, committedTitle: String?) {
        if (tab.home || tab.failure != null) return
        val current = tab.web?.url?.let(WebAddress::parse)
        // Ignores stale commits whose address is no longer what the WebView shows.
        if (current != address) return
        // A successful commit ends the upgrade attempt, so a later failure offers no stale HTTP
        // fallback.
        tab.httpsUpgrade = null
        tab.requested = address.url
        tab.url = address.url
        tab.committed = address.url
        tab.requestSite = assets.domains.siteKey(address.host)
        tab.title = committedTitle.orEmpty()
        applyTextZoom(tab, address)
        updateNavigation(tab)
        // Only regular tabs write history and tab state.
        if (!tab.isPrivate) {
            data.visit(Page(committedTitle.orEmpty(), address.url))
            archive()
        }
        if (tab.findQuery.isNotBlank()) tab.web?.findAllAsync(tab.findQuery)
    }

    internal fun pageFailed(
        tab: BrowserTab,
        address: WebAddress,
        type: FailureType,
        canUpgradeToHttp: Boolean,
        force: Boolean = false,
    ) {
        // The first failure wins, and failures for home or closed tabs are dropped.
        if (tab.home || tab !in mutableTabs || tab.failure != null) return
        // Unless forced, a failure for an address that is neither requested nor displayed is stale
        // and is ignored.
        if (!force && tab.requested != address.url && tab.web?.url != address.url) return
        val fallback = if (canUpgradeToHttp && data.settings.httpsFirst) when {
            address.scheme == "http" -> address
            tab.httpsUpgrade?.secure() == address -> tab.httpsUpgrade
            else -> address.insecure().takeIf { address.scheme == "https" }
        } else null
        tab.failure = PageFailure(type, address, fallback)
        tab.url = address.url
        tab.progress = 1f
        updateNavigation(tab)
    }

    /**
     * Applies only to the active tab's current failure. It grants an HTTP exception for the
     * fallback's authority and calls startLoad directly, skipping load's HTTPS preference.
     */
    fun continueOverHttp(failure: PageFailure) {
        val fallback = failure.fallback ?: return
        if (active.failure != failure) return
        active.httpAuthority = fallback.authority
        active.httpsUpgrade = null
        startLoad(active, fallback)
    }

    fun reload() {
        val tab = active
        val address = tab.failure?.address ?: tab.url?.let(WebAddress::parse) ?: return
        // A failed tab, a tab without a WebView, or an address the policy no longer allows is
        // loaded again through the policy; otherwise the WebView reloads itself.
        if (tab.failure != null || tab.web == null || !httpAllowed(tab, address)) load(tab, address) else tab.web?.reload()
    }

    fun stop() { active.web?.stopLoading(); active.progress = 1f }

    internal fun updateNavigation(tab: BrowserTab) {
        tab.canBack = tab.web?.canGoBack() == true
        tab.canForward = tab.web?.canGoForward() == true
    }

    /**
     * Any page can go back, because back falls back to the home page.
     */
    val canGoBack get() = !active.home
    /**
     * System back is handled when it can close a private tab, or a regular tab while another
     * regular one remains.
     */
    val canHandleSystemBack get() = canGoBack || active.isPrivate || tabs.count { !it.isPrivate } > 1

    fun systemBack() { if (active.home) close(active.id) else back() }

    fun back() {
        val tab = active
        if (tab.home) return
        // If there is no history or the page failed, back reloads the last committed page when it
        // differs from the failed one, and otherwise shows home.
        if (!tab.canBack || tab.failure != null) {
            if (tab.failure != null && tab.committed != null && tab.committed != tab.failure?.address?.url) {
                tab.committed?.let(WebAddress::parse)?.let { load(tab, it) }
            } else showHome()
            return
        }
        tab.web?.goBack()
    }

    fun forward() {
        val tab = active
        // Leaving home returns to the tab's page and loads it if no WebView was created yet.
        if (tab.home) {
            tab.home = false
            if (tab.web == null) tab.url?.let(WebAddress::parse)?.let { load(tab, it) }
            if (activityResumed) tab.resume()
            archive()
        } else tab.web?.goForward()
    }

    fun find(text: String) {
        active.findQuery = text
        active.findResult = null
        val web = active.web
        if (text.isBlank()) web?.clearMatches() else web?.findAllAsync(text)
    }

    fun findNext(forward: Boolean) {
        active.web?.findNext(forward)
    }

    fun site(address: WebAddress) = assets.domains.siteKey(address.host)
    /**
     * Private tabs read and edit their own session settings, and regular tabs read and edit the
     * stored ones.
     */
    fun siteSettings() = if (active.isPrivate) privateSettings else data.settings

    /**
     * The global flag is copied into the private settings too, keeping their site preferences, and
     * the active page reloads to apply it.
     */
    fun setBlockAds(enabled: Boolean) {
        val settings = data.settings
        if (settings.blockAds == enabled) return
        data.updateSettings(settings.copy(blockAds = enabled))
        privateRequestSettings = privateRequestSettings.copy(blockAds = enabled)
        privateSettings = privateRequestSettings

        val tab = active
        if (!tab.home && tab.failure == null && tab.web != null) reload()
    }

    fun setBlocking(address: WebAddress, enabled: Boolean) {
        updateSiteSettings(siteSettings().withBlocking(site(address), enabled))
        if (active.failure == null) reload()
    }

    fun setZoom(address: WebAddress, zoom: Int) {
        updateSiteSettings(siteSettings().withTextZoom(site(address), zoom))
        applyTextZoom(active, address)
    }

    fun toggleBookmark() {
        val tab = active
        // Only a committed regular page can be bookmarked, and a notice appears only when
        // toggleBookmark returns true.
        if (!tab.isPrivate && !tab.home && tab.failure == null) tab.committed
            ?.let { if (data.toggleBookmark(Page(tab.title, it))) notify(R.string.bookmarks_saved) }
    }

    fun addFavorite(page: Page) = notify(
        if (data.addFavorite(page)) R.string.home_favorite_saved else R.string.home_favorite_exists,
    )

    fun pickBookmarkFile() = activity.pickBookmarkFile()

    fun setAsDefault() { runCatching { activity.requestDefaultBrowser() }.onFailure { notify(R.string.privacy_unavailable) } }

    fun confirmDownload() {
        // The offer is cleared before enqueueing, so it is dismissed even if enqueue throws.
        val request = offer ?: return
        offer = null
        runCatching { downloads.enqueue(request) }
            .onSuccess { id ->
                if (!request.isPrivate) data.recordDownload(SavedDownload(id, request.name, request.address.host))
                notify(R.string.download_started)
            }
            .onFailure { notify(R.string.download_failed) }
    }

    fun dismissDownload() { offer = null }

    /**
     * The pending flag is set before anything is wiped and cleared only when the profiles report a
     * full clear. Until the callback runs, clearing stays true and blocks tabs, navigation and
     * intents.
     */
    fun clearBrowsingData() {
        if (clearing) return
        clearing = true
        data.markClearPending(true)
        activity.fullscreen.hide()
        offer = null
        mutableTabs.forEach(BrowserTab::destroy)
        mutableTabs.clear()
        endPrivateSession()
        data.clearHistory()
        data.updateSettings(data.settings.clearSitePreferences())
        // active is assigned directly rather than through select, so the destroyed tab is never
        // paused.
        active = emptyTab(isPrivate = false)
        mutableTabs.add(active)
        archive()
        profiles.clearRegularData { fullyCleared ->
            if (fullyCleared) data.markClearPending(false)
            clearing = false
            if (!fullyCleared) notify(R.string.storage_failed)
            // Deliver pending intents now that clearing has finished.
            activity.deliverIntents()
        }
    }

    fun onResume() {
        activityResumed = true
        if (!active.home) active.resume()
    }

    fun onPause() {
        activityResumed = false
        // Playback keeps running in picture-in-picture mode or while entering it.
        if (!activity.isInPictureInPictureMode && !activity.fullscreen.enteringPip) active.pause()
    }

    fun onStop() {
        if (!activity.isInPictureInPictureMode) active.pause()
        // Failures while flushing cookies are ignored.
        runCatching { CookieManager.getInstance().flush() }
    }

    fun destroy() {
        activity.fullscreen.hide()
        mutableTabs.forEach(BrowserTab::destroy)
        mutableTabs.clear()
        endPrivateSession()
    }

    internal fun rendererGone(tab: BrowserTab, view: WebView) {
        // Ignores a crash report from a WebView the tab no longer owns.
        if (tab.web !== view) return
        if (tab === active) activity.fullscreen.hide()
        val address = tab.url?.let(WebAddress::parse)
        tab.destroy(true)
        tab.canBack = false
        tab.canForward = false
        // The failure is reset so pageFailed's first-failure check lets the forced network failure
        // through.
        tab.failure = null
        address?.let { pageFailed(tab, it, FailureType.NETWORK, false, force = true) }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(tab: BrowserTab): WebView? {
        var created: WebView? = null
        return runCatching {
            val web = if (tab.isPrivate) PrivateWebView(activity) else WebView(activity)
            created = web
            if (tab.isPrivate) profiles.bindPrivate(web) { data.settingsForRequest().httpsFirst } else profiles.bindRegular(web)
            web.setImportantForAutofill(SystemCredentials.autofillMode(tab.isPrivate))
            web.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                safeBrowsingEnabled = true
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                mediaPlaybackRequiresUserGesture = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                if (tab.isPrivate) cacheMode = WebSettings.LOAD_NO_CACHE
            }
            web.webViewClient = BrowserWebClient(this, tab)
            web.webChromeClient = object : WebChromeClient() {
                // Progress is clamped to 1..100 and scaled, so 0 reports .01 and the bar never
                // looks idle.
                override fun onProgressChanged(view: WebView, newProgress: Int) { if (tab.failure == null) tab.progress = newProgress.coerceIn(1, 100) / 100f }
                override fun onReceivedTitle(view: WebView, title: String) {
                    // Titles count only for the current committed page; regular tabs also update
                    // history.
                    if (tab.failure != null || tab.home || tab.committed != view.url) return
                    tab.title = title
                    if (!tab.isPrivate) {
                        tab.committed?.let { data.visit(Page(title, it)) }
                        archive()
                    }
                }

                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams,
                ): Boolean {
                    // Returning false refuses the chooser unless the active tab's page is visible.
                    if (tab !== active || tab.home || tab.failure != null || !webView.isShown) return false
                    return activity.selectWebFiles(filePathCallback, fileChooserParams)
                }

                // Fullscreen views are shown only for the active page; otherwise they are
                // dismissed at once.
                override fun onShowCustomView(view: View, callback: CustomViewCallback) { if (tab === active && !tab.home && tab.failure == null) activity.fullscreen.show(view, callback) else callback.onCustomViewHidden() }
                override fun onHideCustomView() { if (tab === active) activity.fullscreen.hide() }
            }
            // The index is zero-based and shown one-based: index 2 of 5 becomes 3 of 5, and no
            // matches gives 0 of 0.
            web.setFindListener { index, count, done ->
                if (done && tab.findQuery.isNotBlank()) tab.findResult = FindResult(if (count == 0) 0 else index + 1, count)
            }
            web.setDownloadListener { url, _, disposition, mime, _ ->
                if (tab === active && !tab.home && tab.failure == null) {
                    // A null offer means the download could not be described, so a failure notice
                    // is shown.
                    offer = DownloadOffer.create(url, disposition, mime, tab.isPrivate)
                    if (offer == null) notify(R.string.download_failed)
                }
            }
            // tab.web is set only after all setup succeeded.
            tab.web = web
            web
        }.getOrElse {
            created?.destroy()
            if (tab.isPrivate) notify(R.string.private_unavailable)
            null
        }
    }

    private fun applyTextZoom(tab: BrowserTab, address: WebAddress) {
        val settings = tab.web?.settings ?: return
        // Zoom comes from the tab mode's settings for the address's site.
        settings.textZoom = settingsForRequest(tab).textZoom(site(address))
    }

    private fun settingsForRequest(tab: BrowserTab) =
        if (tab.isPrivate) privateRequestSettings else data.settingsForRequest()

    private fun updateSiteSettings(updated: BrowserSettings) {
        if (active.isPrivate) {
            privateRequestSettings = updated
            privateSettings = updated
        } else data.updateSettings(updated)
    }

    private fun endPrivateSession() {
        profiles.endPrivateSession()
        privateRequestSettings = data.settings.clearSitePreferences()
        privateSettings = privateRequestSettings
    }

    /**
     * Only regular tabs are saved. The selected id is the active tab if it is regular, else the
     * remembered regular tab or the last one, so private browsing never replaces it.
     */
    private fun archive() {
        val regular = tabs.filterNot(BrowserTab::isPrivate)
        if (regular.isEmpty()) return
        val selected = active.takeUnless(BrowserTab::isPrivate) ?: regular.firstOrNull { it.id == lastRegular } ?: regular.last()
        lastRegular = selected.id
        data.saveTabs(regular.map(BrowserTab::archive), selected.id)
    }

    /**
     * New tabs start on the home page with no URL and a fresh id.
     */
    private fun emptyTab(isPrivate: Boolean) = BrowserTab(SavedTab(BrowserData.newId(), null, "", home = true), isPrivate)
}
