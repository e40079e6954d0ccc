package com.evmeno.browser

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evmeno.browser.data.BrowserData
import com.evmeno.browser.data.Page
import com.evmeno.browser.data.SavedTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** BrowserData's list rules, on the app's own preferences. */
@RunWith(AndroidJUnit4::class)
class DataRulesTest {
    private val data = BrowserData(context, "TW")

    @Test
    fun historyMovesARevisitToTheFrontAndKeepsKnownTitles() {
        data.visit(Page("A", "https://a.example/"), 1)
        data.visit(Page("B", "https://b.example/"), 2)
        data.visit(Page("", "https://a.example/"), 3)
        assertEquals(listOf("A" to "https://a.example/", "B" to "https://b.example/"), data.history.map { it.title to it.url })
        repeat(510) { data.visit(Page("P$it", "https://p.example/$it")) }
        assertEquals(500, data.history.size)
    }

    @Test
    fun favoritesStartFromTheRegionAndRefuseTheSameSiteTwice() {
        assertEquals("https://www.cna.com.tw", data.favorites.last().url)
        assertFalse(data.addFavorite(Page("Google again", "https://google.com/")))
        data.removeFavorite("https://www.google.com")
        assertTrue(data.addFavorite(Page("Google", "https://google.com/")))
        assertEquals(data.favorites, BrowserData(context, "TW").favorites)
    }

    @Test
    fun importAddsOnlyNewBookmarksAndTabsRestoreWithoutBrokenOnes() {
        data.toggleBookmark(Page("A", "https://a.example/"))
        assertEquals(1, data.importBookmarks(listOf(Page("A2", "https://a.example:443/"), Page("B", "https://b.example/"), Page("B2", "https://b.example"))))
        assertEquals(listOf("B", "A"), data.bookmarks.map { it.title })

        data.saveTabs(listOf(SavedTab("1", "https://a.example/", "A", false), SavedTab("2", "not a url", "", false), SavedTab("", "https://x.example/", "", false)), "1")
        val (tabs, selected) = BrowserData(context, "TW").restoreTabs()
        assertEquals(listOf(SavedTab("1", "https://a.example/", "A", false), SavedTab("2", null, "", true)), tabs)
        assertEquals("1", selected)
    }
}
