/*
 * Runs the bookmarks, history and downloads screens of MainActivity end to end under Robolectric,
 * through the Compose test rule and the controller of each launched scenario. Each test launches
 * the activity and feeds it events from outside the UI, such as delivered pages, a picked document
 * or a download listener call. It then acts on nodes found by string resources and checks both the
 * screen and the controller's stored data. closeLaunched runs after every test.
 */
package com.evmeno.browser

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evmeno.browser.data.Page
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import java.io.ByteArrayInputStream

/**
 * Lays the screen out 3000dp tall, so rows further down the lists and menus are composed and
 * reachable without scrolling.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h3000dp")
class LibraryTest {
    /**
     * The standard test dispatcher holds queued coroutines until the test waits, so steps below
     * wait for idle or for a text before reading results.
     */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun close() = compose.closeLaunched()

    /**
     * Holds two links, one title carrying an escaped ampersand; an import must yield "Kotlin" and
     * "Docs & more" in that order, as the onboarding test asserts.
     */
    private val bookmarkFile = """
        <!DOCTYPE NETSCAPE-Bookmark-file-1>
        <DL><p>
        <DT><A HREF="https://kotlinlang.org/">Kotlin</A>
        <DT><A HREF="https://example.org/docs">Docs &amp; more</A>
        </DL>
    """.trimIndent()

    /** Answers the document picker that the app started with [content] under a content URI. */
    private fun ActivityScenario<MainActivity>.pick(content: String) {
        // The URI only keys the shadow content resolver; after registration, opening it returns
        // these bytes.
        val uri = Uri.parse("content://files/bookmarks.html")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(content.toByteArray()))
        onActivity {
            // Takes the pending start-for-result and requires an open-document intent, so the test
            // fails if the app started some other picker.
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            // Answering RESULT_OK with the URI as data hands the file to the app's result handler.
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Reading and importing run on queued work, so idle is reached before the caller looks for
        // a message.
        compose.waitForIdle()
    }

    @Test
    fun bookmarksAreAddedListedFilteredOpenedAndRemoved() {
        val browser = compose.launch(viewIntent("https://example.com/page")).controller()
        browser.active.deliverPage(title = "Page")
        compose.menu(R.string.bookmarks_add)
        compose.waitForText(R.string.bookmarks_saved)
        // Added through the data layer rather than the UI, so the list holds "Page" and "Other"
        // for the filter to tell apart.
        browser.data.toggleBookmark(Page("Other", "https://other.example/"))
        compose.onNodeWithContentDescription(text(R.string.browser_more)).performClick()
        // With the current page bookmarked, the menu offers removal.
        compose.onNodeWithText(text(R.string.bookmarks_remove)).assertExists()
        compose.onNodeWithText(text(R.string.bookmarks_title)).performClick()

        // A filter matching neither title shows the no-matches text; replacing it with "oth"
        // leaves only "Other".
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        compose.onNodeWithText(text(R.string.library_no_matches)).assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("oth")
        compose.onNodeWithText("Page").assertDoesNotExist()
        compose.onNodeWithText("Other").performClick()
        compose.waitForIdle()
        // Tapping a bookmark loads its URL in the active tab's WebView.
        assertEquals("https://other.example/", shadowOf(browser.active.view).lastLoadedUrl)

        compose.menu(R.string.bookmarks_title)
        // The assertion below needs the first delete button to belong to "Other", the bookmark
        // added last, leaving only the page bookmarked through the menu.
        compose.onAllNodesWithContentDescription(text(R.string.common_delete))[0].performClick()
        compose.waitForIdle()
        assertEquals(listOf("https://example.com/page"), browser.data.bookmarks.map { it.url })
    }

    @Test
    fun onboardingImportsABookmarkFileAndSaysHowMany() {
        // With onboardingSeen false the welcome page shows; two taps on next reach the import
        // page.
        val scenario = compose.launch(onboardingSeen = false)
        compose.waitForText(R.string.onboarding_welcome)
        compose.onNodeWithText(text(R.string.onboarding_next)).performClick()
        compose.onNodeWithText(text(R.string.onboarding_next)).performClick()
        compose.waitForText(R.string.onboarding_import)
        compose.onNodeWithText("Import").performClick()
        scenario.pick(bookmarkFile)
        // The message is formatted with the number of links imported, 2 for the sample file.
        compose.waitForText(R.string.onboarding_import_bookmark_count, "2")
        // Titles are stored in file order with the &amp; entity decoded.
        assertEquals(listOf("Kotlin", "Docs & more"), scenario.controller().data.bookmarks.map { it.title })
    }

    @Test
    fun settingsImportsBookmarksAndRefusesAFileThatIsNoList() {
        val scenario = compose.launch()
        val browser = scenario.controller()
        compose.menu(R.string.settings_title)
        compose.onNodeWithText(text(R.string.bookmarks_import_file)).performClick()
        // An HTML page without a bookmark list gets the format message and adds nothing.
        scenario.pick("<html><body>no list</body></html>")
        compose.waitForText(R.string.bookmarks_import_format)
        assertTrue(browser.data.bookmarks.isEmpty())

        // pick registers the same URI again, now serving the bookmark file, and both links are
        // added.
        compose.onNodeWithText(text(R.string.bookmarks_import_file)).performClick()
        scenario.pick(bookmarkFile)
        compose.waitForText(R.string.bookmarks_saved)
        assertEquals(2, browser.data.bookmarks.size)
    }

    @Test
    fun historyIsRecordedGroupedByDayFilteredOpenedDeletedAndCleared() {
        val browser = compose.launch(viewIntent("https://example.com/today")).controller()
        // The same URL is shown, reloaded and shown again before being visited once more below.
        browser.active.deliverPage(title = "Today's page")
        browser.reload()
        browser.active.deliverPage(title = "Today's page")
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        // Three days back puts this entry outside today, under the earlier heading.
        browser.data.visit(Page("Older page", "https://example.com/old"), System.currentTimeMillis() - 3 * day)
        browser.data.visit(Page("Today's page", "https://example.com/today"))
        // Two entries although the today URL came up several times, so repeat visits of one URL
        // count once.
        assertEquals(2, browser.data.history.size)

        compose.menu(R.string.history_title)
        compose.onNodeWithText(text(R.string.history_today)).assertExists()
        compose.onNodeWithText(text(R.string.history_earlier)).assertExists()
        // "older" matches the title "Older page" despite the case, and the today heading goes away
        // with its only entry.
        compose.onNode(hasSetTextAction()).performTextInput("older")
        compose.onNodeWithText(text(R.string.history_today)).assertDoesNotExist()
        compose.onNodeWithText("Older page").performClick()
        compose.waitForIdle()
        assertEquals("https://example.com/old", shadowOf(browser.active.view).lastLoadedUrl)

        compose.menu(R.string.history_title)
        // The first delete button removes one entry, 2 to 1.
        compose.onAllNodesWithContentDescription(text(R.string.common_delete))[0].performClick()
        compose.waitForIdle()
        assertEquals(1, browser.data.history.size)
        // Clear asks for confirmation; a second node then carries the clear text and is tapped to
        // confirm, after which the empty-history text shows.
        compose.onNodeWithText(text(R.string.common_clear)).performClick()
        compose.onAllNodes(hasText(text(R.string.common_clear)))[1].performClick()
        compose.waitForText(R.string.empty_history)
    }

    @Test
    fun aDownloadIsOfferedEnqueuedRecordedAndListedWithItsStatus() {
        val browser = compose.launch(viewIntent("https://files.example/list")).controller()
        browser.active.deliverPage()
        // The WebView's download listener is called directly, as a page starting a download would
        // call it.
        val listener = shadowOf(browser.active.view).downloadListener
        // The Content-Disposition filename gives "report.pdf"; 10 is the content length in bytes.
        listener.onDownloadStart("https://files.example/report.pdf", "test", "attachment; filename=report.pdf", "application/pdf", 10)
        compose.waitForText(R.string.download_title)
        compose.onNodeWithText("report.pdf").assertExists()
        compose.onNodeWithText(text(R.string.download_risk_body)).assertExists()
        // The host must appear in exactly two nodes of the prompt.
        compose.onAllNodes(hasText("files.example")).assertCountEquals(2)
        // Cancel closes the prompt; the request count below shows it enqueued nothing.
        compose.onNodeWithText(text(R.string.common_cancel)).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(text(R.string.download_title)).assertDoesNotExist()

        listener.onDownloadStart("https://files.example/report.pdf", "test", "attachment; filename=report.pdf", "application/pdf", 10)
        compose.onNodeWithText(text(R.string.download_confirm)).performClick()
        compose.waitForText(R.string.download_started)
        // Robolectric's download manager shadow counts enqueued requests; one means only the
        // confirmed offer was enqueued.
        val manager = Shadow.extract<ShadowDownloadManager>(context.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        // The saved record keeps the manager's request id, which lets the test find the request
        // and mark it done.
        val saved = browser.data.downloads.single()
        assertEquals("report.pdf", saved.name)
        // Status successful with 10 of 10 bytes makes the request read as finished.
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(manager.getRequest(saved.id)).apply {
            status = DownloadManager.STATUS_SUCCESSFUL
            totalSize = 10
            bytesSoFar = 10
        }

        compose.menu(R.string.browser_downloads)
        // The row joins host and status with a middle dot; the wait covers the status being read
        // after the screen opens.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("files.example · ${text(R.string.download_finished)}")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("report.pdf").performClick()
        // Opening the finished file is expected to show the failure text in this environment.
        compose.waitForText(R.string.download_open_failed)
    }
}
