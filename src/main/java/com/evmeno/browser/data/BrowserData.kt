/*
 * Keeps the browser's settings, favorites, bookmarks, history, downloads and open tabs in one
 * SharedPreferences file, storing lists as JSON array strings. The constructor loads each value
 * once into Compose mutable state, so UI reads recompose when a value changes. Each mutator builds
 * a new list, assigns it to state, then writes it back with asynchronous apply(). Settings also
 * keep a volatile snapshot for request threads. Every loader goes through readArray, which drops
 * entries whose URL fails WebAddress.parse or whose id is missing.
 */
package com.evmeno.browser.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import com.evmeno.browser.core.BookmarkHtml
import com.evmeno.browser.core.BrowserSettings
import com.evmeno.browser.core.HistoryEntry
import com.evmeno.browser.core.Onboarding
import com.evmeno.browser.core.WebAddress
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * region chooses the default favorites and the fallback search engine when no engine has been
 * saved.
 */
class BrowserData(context: Context, private val region: String) {
    private val prefs: SharedPreferences = context.getSharedPreferences("hop_browser", Context.MODE_PRIVATE)
    /**
     * Built on every construction, even when stored favorites exist and these defaults go unused.
     */
    private val defaults = defaultFavorites(region)

    val onboarding = Onboarding(
        isSeen = { prefs.getBoolean("onboarding_seen", false) },
        markSeen = { prefs.edit().putBoolean("onboarding_seen", true).apply() },
    )

    // 請求執行緒只讀這份快照，不碰 SharedPreferences。
    @Volatile
    private var requestSettings: BrowserSettings = readSettings()
    /**
     * This must stay below requestSettings, because properties initialize top-down and this reads
     * the already-parsed snapshot.
     */
    private val settingsState = mutableStateOf(requestSettings)
    /**
     * contains() separates "never saved" from "saved as empty", so removing every favorite stores
     * "[]" and the defaults do not come back.
     */
    private val favoritesState = mutableStateOf(if (prefs.contains("favorites")) pages("favorites") else defaults)
    private val bookmarksState = mutableStateOf(pages("bookmarks"))
    private val historyState = mutableStateOf(readHistory())
    private val downloadsState = mutableStateOf(readDownloads())
    /**
     * The setters are private, so only the methods below change these values, and each of them
     * also writes to prefs.
     */
    var settings: BrowserSettings
        get() = settingsState.value
        private set(value) { settingsState.value = value }
    var favorites: List<Page>
        get() = favoritesState.value
        private set(value) { favoritesState.value = value }
    var bookmarks: List<Page>
        get() = bookmarksState.value
        private set(value) { bookmarksState.value = value }
    var history: List<HistoryEntry>
        get() = historyState.value
        private set(value) { historyState.value = value }
    var downloads: List<SavedDownload>
        get() = downloadsState.value
        private set(value) { downloadsState.value = value }

    // 熱路徑回傳已解析好的快照，不重新解析 prefs 字串。
    fun settingsForRequest() = requestSettings

    fun updateSettings(newSettings: BrowserSettings) {
        // The snapshot is updated before the Compose state and before the disk write, so request
        // threads see the new settings at once.
        requestSettings = newSettings
        settings = newSettings
        // Per-site zoom is stored as one JSON object string keyed by site, which readSettings
        // parses back.
        val zoom = JSONObject().apply {
            newSettings.textZoomBySite.forEach { (site, percent) -> put(site, percent) }
        }
        prefs.edit()
            .putString("engine", newSettings.searchEngine.name)
            .putBoolean("https_first", newSettings.httpsFirst)
            .putBoolean("address_bar_top", newSettings.addressBarTop)
            .putBoolean("home_gradient", newSettings.homeGradient)
            .putBoolean("block_ads", newSettings.blockAds)
            .putStringSet("blocking_off", newSettings.blockingOffSites)
            .putString("zoom", zoom.toString())
            .apply()
    }

    fun addFavorite(page: Page): Boolean {
        // A duplicate returns false with no write.
        if (favorites.any { it.favoriteKey == page.favoriteKey }) return false
        favorites = favorites + page
        savePages("favorites", favorites)
        return true
    }

    fun removeFavorite(url: String) {
        favorites = favorites.filterNot { it.url == url }
        savePages("favorites", favorites)
    }

    fun toggleBookmark(page: Page): Boolean {
        val removing = bookmarks.any { it.url == page.url }
        // New bookmarks go to the front. The result is true when the page was added and false when
        // it was removed.
        bookmarks = if (removing) bookmarks.filterNot { it.url == page.url } else listOf(page) + bookmarks
        savePages("bookmarks", bookmarks)
        return !removing
    }

    // 依 bookmarkKey 去重後加到最前，回傳實際加入幾筆。
    fun importBookmarks(imported: List<Page>): Int {
        val existing = bookmarks.map { BookmarkHtml.bookmarkKey(it.url) }.toHashSet()
        // HashSet.add returns false for a key already present, so this drops duplicates of
        // existing bookmarks and of earlier items in the same import. For example, two imported
        // pages with one key add only the first.
        val fresh = imported.filter { existing.add(BookmarkHtml.bookmarkKey(it.url)) }
        if (fresh.isNotEmpty()) {
            bookmarks = fresh + bookmarks
            savePages("bookmarks", bookmarks)
        }
        return fresh.size
    }

    fun visit(page: Page, at: Long = System.currentTimeMillis()) {
        val first = history.firstOrNull()
        // A repeat visit to the current top URL is ignored unless it brings a new, non-blank
        // title, so reloads do not rewrite history.
        if (first?.url == page.url && (page.title.isBlank() || page.title == first?.title)) return
        // A blank title falls back to the title of an older entry for the same URL.
        val title = page.title.ifBlank { history.firstOrNull { it.url == page.url }?.title.orEmpty() }
        // The URL moves to the front, and the list is capped at 500. With 500 entries, a new URL
        // pushes the oldest one out.
        history = (listOf(HistoryEntry(title, page.url, at)) + history.filterNot { it.url == page.url }).take(500)
        saveHistory()
    }

    fun deleteHistory(url: String) {
        history = history.filterNot { it.url == url }
        saveHistory()
    }

    fun clearHistory() {
        history = emptyList()
        // The key is removed instead of written as "[]". readArray treats a missing key as an
        // empty array.
        prefs.edit().remove("history").apply()
    }

    fun clearPending(): Boolean = prefs.getBoolean("clear_pending", false)

    fun markClearPending(pending: Boolean) {
        prefs.edit().putBoolean("clear_pending", pending).apply()
    }

    fun recordDownload(download: SavedDownload) {
        // Newest downloads come first, and only 200 are kept.
        downloads = (listOf(download) + downloads).take(200)
        val arr = JSONArray()
        downloads.forEach { d ->
            arr.put(JSONObject().put("id", d.id).put("name", d.name).put("host", d.host))
        }
        prefs.edit().putString("downloads", arr.toString()).apply()
    }

    // 還原上次分頁。id 為空則整筆排除；網址無效時改為首頁分頁。
    fun restoreTabs(): Pair<List<SavedTab>, String?> {
        val restored = readArray("tabs") { item ->
            val id = item.optString("id").ifEmpty { return@readArray null }
            // A URL that fails to parse becomes null, and the line below then forces the tab to be
            // a home tab.
            val url = item.optString("url").takeIf { WebAddress.parse(it) != null }
            SavedTab(
                id = id,
                url = url,
                title = item.optString("title"),
                home = item.optBoolean("home") || url == null,
            )
        }.distinctBy { it.id }.take(BrowserData.MAX_NORMAL_TABS + 1)
        // The selected id is not checked against the restored list, so it may name a tab that was
        // dropped.
        return restored to prefs.getString("selected_tab", null)
    }

    fun saveTabs(tabs: List<SavedTab>, selected: String) {
        val arr = JSONArray()
        tabs.forEach {
            // A null URL is written as an empty string. The home flag is stored beside it.
            arr.put(JSONObject().put("id", it.id).put("url", it.url ?: "")
                .put("title", it.title).put("home", it.home))
        }
        prefs.edit().putString("tabs", arr.toString()).putString("selected_tab", selected).apply()
    }

    private fun readSettings(): BrowserSettings {
        // A missing or malformed zoom string falls back to an empty object, so no per-site zoom is
        // applied.
        val zoom = runCatching { JSONObject(prefs.getString("zoom", "{}") ?: "{}") }.getOrDefault(JSONObject())
        var result = BrowserSettings(
            searchEngine = BrowserSettings.savedEngine(prefs.getString("engine", null), region),
            httpsFirst = prefs.getBoolean("https_first", true),
            blockingOffSites = (prefs.getStringSet("blocking_off", emptySet()) ?: emptySet()).toSet(),
            addressBarTop = prefs.getBoolean("address_bar_top", false),
            homeGradient = prefs.getBoolean("home_gradient", true),
            blockAds = prefs.getBoolean("block_ads", false),
        )
        // A value that is not an int is read as the default zoom.
        zoom.keys().forEach { site -> result = result.withTextZoom(site, zoom.optInt(site, BrowserSettings.DEFAULT_ZOOM)) }
        return result
    }

    private fun saveHistory() {
        val arr = JSONArray()
        history.forEach { item ->
            arr.put(JSONObject().put("title", item.title).put("url", item.url).put("at", item.visitedAt))
        }
        prefs.edit().putString("history", arr.toString()).apply()
    }

    // 讀入快取檔的網址也走 WebAddress.parse：快取可能被竄改，壞網址整筆丟棄。
    private fun readHistory() = readArray("history") { item ->
        val url = WebAddress.parse(item.optString("url"))?.url ?: return@readArray null
        HistoryEntry(item.optString("title"), url, item.optLong("at"))
    }

    // id 缺少或為負數則整筆丟棄。
    private fun readDownloads() = readArray("downloads") { item ->
        val id = item.optLong("id", -1).takeIf { it >= 0 } ?: return@readArray null
        SavedDownload(id, item.optString("name"), item.optString("host"))
    }

    // 我的最愛與書籤同樣是快取檔，不能直接相信裡面的 URL。
    private fun pages(key: String) = readArray(key) { item ->
        val url = WebAddress.parse(item.optString("url"))?.url ?: return@readArray null
        Page(item.optString("title"), url)
    }

    private fun savePages(key: String, pages: List<Page>) {
        val array = JSONArray()
        pages.forEach { array.put(JSONObject().put("title", it.title).put("url", it.url)) }
        prefs.edit().putString(key, array.toString()).apply()
    }

    private inline fun <T : Any> readArray(
        key: String,
        parse: (JSONObject) -> T?,
    ): List<T> {
        // If the string fails to parse, the result is an empty list, and the next save for that
        // key overwrites the stored text.
        val array = runCatching { JSONArray(prefs.getString(key, "[]") ?: "[]") }.getOrNull() ?: return emptyList()
        // Elements that are not objects, and items that parse returns as null, are both dropped.
        // Order is kept.
        return List(array.length()) { index -> array.optJSONObject(index)?.let(parse) }.filterNotNull()
    }

    companion object {
        /**
         * Also used by restoreTabs to cap how many tabs come back.
         */
        const val MAX_NORMAL_TABS = 32
        /**
         * A random UUID string, so ids do not depend on tab order or count.
         */
        fun newId() = UUID.randomUUID().toString()

        // 全球中立站放最前，其後才是當地常用站。
        private fun defaultFavorites(region: String): List<Page> {
            // The region is upper-cased first, so "tw" matches "TW". Unmatched regions get the
            // single else entry.
            val local = when (region.uppercase()) {
                "TW" -> listOf(Page("中央社", "https://www.cna.com.tw"))
                "JP" -> listOf(Page("Yahoo! JAPAN", "https://www.yahoo.co.jp"), Page("TVer", "https://tver.jp"))
                "KR" -> listOf(Page("NAVER", "https://www.naver.com"), Page("KBS", "https://www.kbs.co.kr"))
                "HK", "MO" -> listOf(Page("香港電台", "https://www.rthk.hk"))
                "RU", "BY" -> listOf(Page("Yandex", "https://ya.ru"))
                "BR" -> listOf(Page("Globo", "https://www.globo.com"))
                "IT" -> listOf(Page("Rai", "https://www.rai.it"))
                "VN" -> listOf(Page("VnExpress", "https://vnexpress.net"))
                "TH" -> listOf(Page("Thai PBS", "https://www.thaipbs.or.th"))
                "ID" -> listOf(Page("ANTARA", "https://www.antaranews.com"))
                "CA" -> listOf(Page("CBC", "https://www.cbc.ca"))
                "MX" -> listOf(Page("UNAM", "https://www.unam.mx"))
                "ES" -> listOf(Page("RTVE", "https://www.rtve.es"))
                "DE" -> listOf(Page("tagesschau", "https://www.tagesschau.de"))
                "FR" -> listOf(Page("Franceinfo", "https://www.franceinfo.fr"))
                "GB" -> listOf(Page("BBC", "https://www.bbc.co.uk"))
                "AU" -> listOf(Page("ABC", "https://www.abc.net.au"))
                "MY", "SG" -> listOf(Page("CNA", "https://www.channelnewsasia.com"))
                else -> listOf(Page("Netflix", "https://www.netflix.com"))
            }
            // The three fixed pages always come first, followed by the region's local entries.
            return listOf(
                Page("Google", "https://www.google.com"),
                Page("YouTube", "https://www.youtube.com"),
                Page("Wikipedia", "https://www.wikipedia.org"),
            ) + local
        }
    }
}
