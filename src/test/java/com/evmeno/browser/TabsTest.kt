/*
 * Covers tabs in MainActivity: the tabs panel, the 32-tab limit, restoring tabs after a relaunch,
 * refused private tabs and tabs opened by outside intents. It also covers clearing browsing data,
 * including a clear left unfinished. Tests act through the UI or call the controller directly.
 * They then check the controller's tab list and active tab, its stored data and the active
 * WebView's last loaded URL.
 */
package com.evmeno.browser

import android.app.SearchManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.evmeno.browser.data.Page
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class TabsTest {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun close() = compose.closeLaunched()

    /**
     * The tabs button is found by the tabs title and tab count joined by a comma, so a wrong count
     * fails the lookup.
     */
    private fun openTabs(count: Int) {
        compose.onNodeWithContentDescription("${text(R.string.tabs_title)}, $count").performClick()
        compose.waitForIdle()
    }

    @Test
    fun tabsPanelCountsSelectsOpensAndCloses() {
        // The launch link opens in a tab beside the home tab, hence a count of 2.
        val browser = compose.launch(viewIntent("https://example.com/one")).controller()
        browser.active.deliverPage(title = "One")
        openTabs(2)
        compose.onNodeWithText("One").assertExists()
        compose.onNodeWithContentDescription(text(R.string.tabs_new)).performClick()
        compose.waitForIdle()
        // The new tab is third and starts on home.
        assertEquals(3, browser.tabs.size)
        assertTrue(browser.active.home)

        openTabs(3)
        compose.onNodeWithText("One").performClick()
        compose.waitForIdle()
        assertEquals("https://example.com/one", browser.active.url)

        // Closing the active tab selects the next tab of its mode.
        val next = browser.tabs[2]
        openTabs(3)
        // Tabs are home, "One", new; index 1 closes the active "One" tab, and the tab that was at
        // index 2 becomes active.
        compose.onAllNodesWithContentDescription(text(R.string.tabs_close))[1].performClick()
        compose.waitForIdle()
        assertEquals(2, browser.tabs.size)
        assertEquals(next.id, browser.active.id)
    }

    @Test
    fun aThirtyThirdTabIsRefused() {
        val browser = compose.launch().controller()
        // 31 tabs on top of the first reach 32; the 33rd returns false, shows the limit text and
        // adds nothing.
        repeat(31) { assertTrue(browser.newTab()) }
        assertFalse(browser.newTab())
        compose.waitForText(R.string.tabs_limit)
        assertEquals(32, browser.tabs.size)
    }

    @Test
    fun regularTabsAndTheSelectedOneComeBackAfterARelaunch() {
        // The link tab and home make 2, newTab makes 3, and index 1, the "Kept" tab, is selected
        // before closing.
        val first = compose.launch(viewIntent("https://example.com/kept"))
        first.controller().active.deliverPage(title = "Kept")
        first.controller().newTab()
        first.controller().select(first.controller().tabs[1].id)
        compose.closeLaunched()

        val browser = compose.launch().controller()
        assertEquals(3, browser.tabs.size)
        openTabs(3)
        // A restored tab loads its page when it is shown.
        compose.onNodeWithText("Kept").performClick()
        compose.waitForIdle()
        assertEquals("https://example.com/kept", shadowOf(browser.active.view).lastLoadedUrl)
    }

    @Test
    fun withoutMultiProfileAPrivateTabIsRefused() {
        val browser = compose.launch().controller()
        openTabs(1)
        // In private mode, a new private tab is refused with a message and no tab is added.
        compose.onNodeWithText(text(R.string.tabs_private)).performClick()
        compose.onNodeWithContentDescription(text(R.string.tabs_new_private)).performClick()
        compose.waitForText(R.string.private_unavailable)
        assertEquals(1, browser.tabs.size)
        assertTrue(browser.tabs.none { it.isPrivate })
    }

    @Test
    fun externalLinksAndSearchesOpenInNewTabsAndOthersOpenNothing() {
        val scenario = compose.launch(viewIntent("https://example.com/from-app"))
        val browser = scenario.controller()
        // The launch link loads at once.
        assertEquals("https://example.com/from-app", shadowOf(browser.active.view).lastLoadedUrl)

        // A web search with a query opens a third tab, its space form-encoded as "+".
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "hop browser")) }
        compose.waitForIdle()
        assertEquals(3, browser.tabs.size)
        assertEquals("https://www.google.com/search?q=hop+browser", shadowOf(browser.active.view).lastLoadedUrl)

        // A mailto link and a search without a query open nothing, so the count stays 3.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, viewIntent("mailto:someone@example.com")) }
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_WEB_SEARCH)) }
        assertEquals(3, browser.tabs.size)
    }

    @Test
    @Config(qualifiers = "h3000dp")
    fun clearingBrowsingDataLeavesOneHomeTabAndNoHistory() {
        val scenario = compose.launch(viewIntent("https://example.com/a"))
        val browser = scenario.controller()
        browser.active.deliverPage(title = "A")
        // A per-site zoom of 150 is stored so the clear can be seen emptying the zoom map.
        browser.setZoom(com.evmeno.browser.core.WebAddress.parse("https://example.com/a")!!, 150)
        compose.menu(R.string.settings_title)
        compose.onNodeWithText(text(R.string.mac_clear_data)).performClick()
        compose.onNodeWithText(text(R.string.common_clear)).performClick()
        // Waits until the controller reports the clear finished.
        compose.waitUntil(10_000) { !browser.clearing }
        assertEquals(1, browser.tabs.size)
        assertTrue(browser.active.home)
        assertTrue(browser.data.history.isEmpty())
        assertTrue(browser.data.settings.textZoomBySite.isEmpty())
        // The pending mark is removed once the clear completes.
        assertFalse(browser.data.clearPending())
        compose.onNodeWithText(text(R.string.storage_failed)).assertDoesNotExist()
    }

    @Test
    fun anInterruptedClearIsFinishedAtTheNextStart() {
        val first = compose.launch().controller()
        first.data.visit(Page("Old", "https://example.com/old"))
        // Marking the clear pending and then closing leaves state like a clear stopped midway.
        first.data.markClearPending(true)
        compose.closeLaunched()
        val scenario = compose.launch(viewIntent("https://example.com/later"))
        val browser = scenario.controller()
        // The next start finishes the clear, removing the pending mark and the old history entry.
        compose.waitUntil(10_000) { !browser.clearing }
        compose.waitForIdle()
        assertFalse(browser.data.clearPending())
        assertNull(browser.data.history.firstOrNull { it.url == "https://example.com/old" })
        // The link that arrived during the clear is opened once it has finished.
        assertEquals("https://example.com/later", browser.active.url)
    }
}
