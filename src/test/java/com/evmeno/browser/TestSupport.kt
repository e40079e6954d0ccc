package com.evmeno.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.BrowserTab
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

val context: Context get() = ApplicationProvider.getApplicationContext()

/** The app's text for a string resource. */
fun text(id: Int, vararg args: Any): String = context.getString(id, *args)

/** Waits until a node shows the text of [id]. */
fun ComposeTestRule.waitForText(id: Int, vararg args: Any) {
    waitUntil(10_000) { onAllNodes(hasText(text(id, *args))).fetchSemanticsNodes().isNotEmpty() }
}

/** Picks [item] from the toolbar's menu. */
fun ComposeTestRule.menu(item: Int) {
    onNode(hasContentDescription(text(R.string.browser_more))).performClick()
    onNode(hasText(text(item))).performClick()
    waitForIdle()
}

/** The app's preferences, as BrowserData keeps them. */
val prefs get() = context.getSharedPreferences("hop_browser", Context.MODE_PRIVATE)

private val launched = mutableListOf<ActivityScenario<*>>()

/**
 * Closes the activities that [launch] started; tests call it after each run. The clock then runs
 * on, so their compositions wind down on the test dispatcher instead of keeping a later test busy.
 */
fun ComposeTestRule.closeLaunched() {
    mainClock.advanceTimeBy(60_000)
    waitForIdle()
    launched.forEach { it.close() }
    launched.clear()
    // Compose's main dispatcher waits for frames that are still queued; they must run before the
    // next test, or it never dispatches again.
    shadowOf(Looper.getMainLooper()).runToEndOfTasks()
}

/** Launches MainActivity, by default past the first run's onboarding, and waits for its controller. */
fun ComposeTestRule.launch(intent: Intent? = null, onboardingSeen: Boolean = true): ActivityScenario<MainActivity> {
    if (onboardingSeen) prefs.edit().putBoolean("onboarding_seen", true).commit()
    val scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent)
    launched += scenario
    waitUntil(10_000) { scenario.browser() != null }
    waitForIdle()
    return scenario
}

fun ActivityScenario<MainActivity>.browser(): BrowserController? {
    var browser: BrowserController? = null
    onActivity { browser = it.browser }
    return browser
}

fun ActivityScenario<MainActivity>.controller(): BrowserController = checkNotNull(browser())

fun viewIntent(url: String) = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))

val BrowserTab.view: WebView get() = checkNotNull(web)

/** Delivers a whole page load of [url] through the tab's clients, as the engine would. */
fun BrowserTab.deliverPage(url: String = checkNotNull(this.url), title: String = "") {
    val web = view
    val client = shadowOf(web).webViewClient
    client.onPageStarted(web, url, null)
    client.onPageCommitVisible(web, url)
    shadowOf(web).webChromeClient.onProgressChanged(web, 100)
    client.onPageFinished(web, url)
    shadowOf(web).webChromeClient.onReceivedTitle(web, title)
}

fun request(url: String, mainFrame: Boolean = true, method: String = "GET") = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun error(code: Int) = object : WebResourceError() {
    override fun getErrorCode() = code
    override fun getDescription() = "error $code"
}

/** ShadowWebView that also records find in page, which Robolectric's WebView drops. */
@Implements(WebView::class)
class ShadowFindingWebView : ShadowWebView() {
    var listener: WebView.FindListener? = null
    val searches = mutableListOf<String>()
    val steps = mutableListOf<Boolean>()
    var cleared = 0

    @Implementation
    protected fun setFindListener(listener: WebView.FindListener?) { this.listener = listener }

    @Implementation
    protected fun findAllAsync(text: String) { searches += text }

    @Implementation
    protected fun findNext(forward: Boolean) { steps += forward }

    @Implementation
    protected fun clearMatches() { cleared++ }
}

/**
 * The engine's reading of a file picker's answer, which Robolectric's WebView does not have: the
 * clip's URIs, else the data URI; nothing for a cancelled pick.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            if (clip != null) return Array(clip.itemCount) { clip.getItemAt(it).uri }
            return data.data?.let { arrayOf(it) }
        }
    }
}
