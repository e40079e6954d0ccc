package com.evmeno.browser

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebViewClient
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evmeno.browser.data.Page
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(AndroidJUnit4::class)
class BrowsingTest {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun close() = compose.closeLaunched()

    private fun submit(typed: String) {
        compose.onNodeWithText(text(R.string.search_placeholder)).performClick()
        compose.onNode(hasSetTextAction()).performTextInput(typed)
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitForIdle()
    }

    @Test
    fun addressBarOpensAddressesAndSearchesAndRefusesOtherSchemes() {
        val browser = compose.launch().controller()
        submit("http://example.com/a")
        // HTTPS-first upgrades the typed cleartext address.
        assertEquals("https://example.com/a", shadowOf(browser.active.view).lastLoadedUrl)
        assertFalse(browser.active.home)

        browser.showHome()
        compose.waitForIdle()
        submit("two words")
        assertEquals("https://www.google.com/search?q=two+words", shadowOf(browser.active.view).lastLoadedUrl)

        browser.showHome()
        compose.waitForIdle()
        submit("foo:bar")
        compose.waitForText(R.string.intent_invalid_url)
        assertTrue(browser.active.home)
    }

    @Test
    fun typingListsMatchingSavedPagesAndPickingOneOpensIt() {
        val browser = compose.launch().controller()
        browser.data.toggleBookmark(Page("Kotlin docs", "https://kotlinlang.org/docs/home.html"))
        compose.onNodeWithText(text(R.string.search_placeholder)).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("kotlin")
        compose.onNodeWithText("Kotlin docs").performClick()
        compose.waitForIdle()
        assertEquals("https://kotlinlang.org/docs/home.html", shadowOf(browser.active.view).lastLoadedUrl)
    }

    @Test
    fun toolbarFollowsTheLoadAndBackForwardHomeAct() {
        val browser = compose.launch().controller()
        submit("example.com")
        val tab = browser.active
        compose.onNodeWithText("example.com").assertExists()
        compose.onNodeWithContentDescription(text(R.string.browser_stop)).assertExists()
        tab.deliverPage(title = "Example")
        compose.waitForIdle()
        compose.onNodeWithContentDescription(text(R.string.browser_reload)).assertExists()
        assertEquals("Example", browser.data.history.first().title)

        shadowOf(tab.view).setCanGoBack(true)
        tab.deliverPage("https://example.com/", "Example")
        compose.waitForIdle()
        compose.onNodeWithContentDescription(text(R.string.browser_back)).performClick()
        assertEquals(1, shadowOf(tab.view).goBackInvocations)

        // Home keeps the page, so Forward shows it again without loading it anew.
        compose.onNodeWithContentDescription(text(R.string.browser_home)).performClick()
        compose.waitForText(R.string.home_favorites)
        compose.onNodeWithContentDescription(text(R.string.browser_forward)).performClick()
        compose.waitForIdle()
        assertFalse(tab.home)
        assertEquals(0, shadowOf(tab.view).goForwardInvocations)
        compose.onNodeWithText(text(R.string.home_favorites)).assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "h3000dp")
    fun systemBackClosesTheTopLayerFirst() {
        val browser = compose.launch().controller()
        submit("example.com")
        browser.active.deliverPage()
        compose.menu(R.string.settings_title)
        compose.onNodeWithText(text(R.string.settings_licenses)).performClick()
        compose.waitForIdle()
        Espresso.pressBack()
        compose.onNodeWithText(text(R.string.privacy_https)).assertExists()
        Espresso.pressBack()
        compose.onNodeWithText(text(R.string.privacy_https)).assertDoesNotExist()
        compose.onNodeWithText("example.com").performClick()
        compose.onNode(hasSetTextAction()).assertExists()
        Espresso.pressBack()
        compose.onNode(hasSetTextAction()).assertDoesNotExist()
        Espresso.pressBack()
        compose.waitForIdle()
        assertTrue(browser.active.home)
    }

    @Test
    fun aFailedUpgradeOffersHttpAndACertificateErrorDoesNot() {
        val browser = compose.launch().controller()
        submit("http://example.com/a")
        val tab = browser.active
        val client = shadowOf(tab.view).webViewClient
        client.onReceivedError(tab.view, request("https://example.com/a"), error(WebViewClient.ERROR_CONNECT))
        compose.waitForText(R.string.error_page)
        compose.onNodeWithText(text(R.string.http_continue)).performClick()
        compose.waitForIdle()
        assertEquals("http://example.com/a", shadowOf(tab.view).lastLoadedUrl)
        // The host is now allowed over HTTP, so its cleartext navigation is not upgraded again.
        assertFalse(client.shouldOverrideUrlLoading(tab.view, request("http://example.com/b")))

        browser.showHome()
        compose.waitForIdle()
        submit("https://expired.example.org/")
        val handler = object : SslErrorHandler() {
            var cancelled = false
            override fun cancel() { cancelled = true }
        }
        client.onReceivedSslError(tab.view, handler, SslError(SslError.SSL_EXPIRED, null as android.net.http.SslCertificate?, "https://expired.example.org/"))
        compose.waitForText(R.string.security_certificate_title)
        assertTrue(handler.cancelled)
        compose.onNodeWithText(text(R.string.http_continue)).assertDoesNotExist()
        val loads = shadowOf(tab.view).lastLoadedUrl
        compose.onNodeWithText(text(R.string.error_retry)).performClick()
        compose.waitForIdle()
        assertEquals(loads, shadowOf(tab.view).lastLoadedUrl)
        compose.onNodeWithText(text(R.string.security_certificate_title)).assertDoesNotExist()
    }

    @Test
    @Config(shadows = [ShadowFindingWebView::class])
    fun findInPageSearchesCountsAndSteps() {
        val browser = compose.launch().controller()
        submit("example.com")
        browser.active.deliverPage()
        val find = Shadow.extract<ShadowFindingWebView>(browser.active.view)
        compose.menu(R.string.browser_find)
        compose.onNode(hasSetTextAction()).performTextInput("needle")
        assertEquals("needle", find.searches.last())
        find.listener!!.onFindResultReceived(0, 3, true)
        compose.waitForIdle()
        compose.onNodeWithText(text(R.string.find_matches, 1, 3)).assertExists()
        compose.onNodeWithContentDescription(text(R.string.find_next)).performClick()
        compose.onNodeWithContentDescription(text(R.string.find_previous)).performClick()
        assertEquals(listOf(true, false), find.steps)
        val cleared = find.cleared
        compose.onNodeWithContentDescription(text(R.string.common_close)).performClick()
        compose.waitForIdle()
        assertTrue(find.cleared > cleared)
        compose.onNode(hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    fun readerShowsTheExtractedArticleOrSaysThereIsNone() {
        val browser = compose.launch().controller()
        submit("example.com")
        browser.active.deliverPage()
        compose.menu(R.string.reader_title)
        val web = shadowOf(browser.active.view)
        assertEquals(context.assets.open("reader.js").bufferedReader().readText(), web.lastEvaluatedJavascript)
        val body = "Readable text of the article. ".repeat(5)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("""{"title":"A story","text":"$body"}""")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("A story")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(body.trim()), useUnmergedTree = true).assertExists()

        Espresso.pressBack()
        browser.submit("https://example.com/short")
        browser.active.deliverPage()
        compose.menu(R.string.reader_title)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("""{"title":"Short","text":"too short"}""")
        compose.waitForText(R.string.reader_unavailable)
    }
}
