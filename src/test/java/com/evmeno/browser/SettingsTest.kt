/*
 * Exercises settings, site information, request blocking, the default-browser role, fullscreen
 * video and file upload in MainActivity under Robolectric. Tests tap Compose nodes found by string
 * resources. They then check the activities the app started through the activity shadow, the
 * active WebView's last loaded URL and the controller's stored settings. Several tests call the
 * WebViewClient or WebChromeClient installed on the active WebView directly, reproducing what a
 * page would trigger. Persistence is checked by closing the launch and starting a new one.
 */
package com.evmeno.browser

import android.app.Activity
import android.app.role.RoleManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evmeno.browser.core.FeedbackMail
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowRoleManager

/**
 * The 3000dp height keeps every settings row composed without scrolling.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h3000dp")
class SettingsTest {
    /**
     * Queued coroutines run only when the test waits, so later reads follow a wait.
     */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun close() = compose.closeLaunched()

    @Test
    fun settingsRowsActAndPersist() {
        val scenario = compose.launch()
        val browser = scenario.controller()
        compose.menu(R.string.settings_title)
        // Three toggles: address bar to the top, HTTPS-first off, ad blocking on; the relaunch
        // below asserts exactly these values.
        compose.onNodeWithText(text(R.string.onboarding_top)).performClick()
        compose.onNodeWithContentDescription(text(R.string.privacy_https)).performClick()
        compose.onNodeWithContentDescription(text(R.string.blocking_title)).performClick()
        compose.onNodeWithText(text(R.string.passwords_title)).performClick()
        // Passwords opens the system autofill service picker rather than a screen of the app.
        scenario.onActivity { assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, shadowOf(it).nextStartedActivity.action) }
        compose.onNodeWithText(text(R.string.feedback_send)).performClick()
        scenario.onActivity {
            val mail = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            // The mail's data must equal FeedbackMail.mailto built from "1.0" with the running
            // Android release and SDK level.
            assertEquals(FeedbackMail.mailto("1.0", android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT), mail.dataString)
        }
        compose.onNodeWithText(text(R.string.settings_licenses)).performClick()
        // The licence screen counts as loaded once any text contains "Apache License".
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Apache License", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        Espresso.pressBack()
        compose.onNodeWithText(text(R.string.privacy_policy)).performClick()
        compose.waitForIdle()
        // The privacy policy opens in the browser tab itself.
        assertEquals("https://privacy.example/privacy.html", shadowOf(browser.active.view).lastLoadedUrl)

        // Cleartext is loaded as given once HTTPS-first is off.
        browser.submit("http://plain.example/")
        assertEquals("http://plain.example/", shadowOf(browser.active.view).lastLoadedUrl)
        // A fresh launch must read the three changes back from storage.
        compose.closeLaunched()
        val settings = compose.launch().controller().data.settings
        assertTrue(settings.addressBarTop)
        assertFalse(settings.httpsFirst)
        assertTrue(settings.blockAds)
    }

    @Test
    fun siteInfoShowsTheConnectionSwitchesBlockingAndZoomsText() {
        val browser = compose.launch(viewIntent("https://news.example.com/story")).controller()
        // An https page shows the secure connection text.
        browser.active.deliverPage()
        compose.onNodeWithContentDescription(text(R.string.browser_site_info)).performClick()
        compose.waitForText(R.string.site_information_title)
        compose.onNodeWithText(text(R.string.security_connection_https)).assertExists()
        // Per-site blocking is disabled while ad blocking is off; after setBlockAds(true) below it
        // is enabled.
        compose.onNodeWithContentDescription(text(R.string.blocking_title)).assertIsNotEnabled()
        // Two increases take 100% to 120%, so each step adds 10.
        compose.onNodeWithContentDescription(text(R.string.browser_zoom_increase)).performClick()
        compose.onNodeWithContentDescription(text(R.string.browser_zoom_increase)).performClick()
        compose.onNodeWithText("120%").assertExists()
        assertEquals(120, browser.active.view.settings.textZoom)
        // The zoom is stored under example.com, not news.example.com, so the site key drops the
        // subdomain.
        assertEquals(mapOf("example.com" to 120), browser.data.settings.textZoomBySite)
        compose.onNodeWithContentDescription(text(R.string.browser_zoom_reset)).performClick()
        // Reset returns the view to 100%.
        assertEquals(100, browser.active.view.settings.textZoom)
        compose.onNodeWithText(text(R.string.common_done)).performClick()

        browser.setBlockAds(true)
        compose.onNodeWithContentDescription(text(R.string.browser_site_info)).performClick()
        compose.onNodeWithContentDescription(text(R.string.blocking_title)).assertIsEnabled().performClick()
        // Switching blocking off records it against the same example.com key.
        assertFalse(browser.data.settings.blockingEnabled("example.com"))
    }

    @Test
    fun blockedThirdPartyRequestsGetAnEmptyAnswerAndCleartextIsRefused() {
        val browser = compose.launch(viewIntent("https://news.example.com/")).controller()
        browser.setBlockAds(true)
        browser.active.deliverPage()
        val web = browser.active.view
        val client = shadowOf(web).webViewClient
        // Third-party requests to the two tracker hosts get an empty 204 answer.
        assertEquals(204, client.shouldInterceptRequest(web, request("https://pixel.doubleclick.net/t.gif", mainFrame = false))?.statusCode)
        assertEquals(204, client.shouldInterceptRequest(web, request("https://ads.criteo.com/x.js", mainFrame = false))?.statusCode)
        // A subresource of the page's own site returns null, so WebView loads it normally.
        assertNull(client.shouldInterceptRequest(web, request("https://cdn.example.com/app.js", mainFrame = false)))
        // A main-frame navigation is not intercepted, even to a blocked host.
        assertNull(client.shouldInterceptRequest(web, request("https://doubleclick.net/", mainFrame = true)))
        // A cleartext subresource is refused with 403 even from the page's own site.
        assertEquals(403, client.shouldInterceptRequest(web, request("http://cdn.example.com/app.js", mainFrame = false))?.statusCode)

        // With blocking off for the site and the page delivered again, the tracker request passes.
        browser.setBlocking(com.evmeno.browser.core.WebAddress.parse("https://news.example.com/")!!, false)
        browser.active.deliverPage()
        assertNull(client.shouldInterceptRequest(web, request("https://pixel.doubleclick.net/t.gif", mainFrame = false)))
    }

    @Test
    fun aHeldBrowserRoleIsReported() {
        val scenario = compose.launch(onboardingSeen = false)
        scenario.onActivity {
            // The role shadow makes the browser role both available and already held.
            Shadow.extract<ShadowRoleManager>(it.getSystemService(RoleManager::class.java)).apply {
                addAvailableRole(RoleManager.ROLE_BROWSER)
                addHeldRole(RoleManager.ROLE_BROWSER)
            }
        }
        // Three next taps reach the default-browser page; with the role held, the button leads to
        // the success text.
        repeat(3) { compose.onNodeWithText(text(R.string.onboarding_next)).performClick() }
        compose.onNodeWithText("Set as default").performClick()
        compose.waitForText(R.string.onboarding_default_success)
    }

    @Test
    fun fullscreenVideoShowsOverEverythingAndCloseHandsItBack() {
        val browser = compose.launch(viewIntent("https://video.example/")).controller()
        browser.active.deliverPage()
        val chrome = shadowOf(browser.active.view).webChromeClient
        // Counts calls of the custom view callback, one for each time the app gives fullscreen up.
        var hidden = 0
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        // A plain View plays the page's fullscreen video.
        chrome.onShowCustomView(View(context), callback)
        compose.waitForIdle()
        compose.onNodeWithContentDescription(text(R.string.common_close)).performClick()
        compose.waitForIdle()
        // Close runs the callback once and removes the close button.
        assertEquals(1, hidden)
        compose.onNodeWithContentDescription(text(R.string.common_close)).assertDoesNotExist()

        chrome.onShowCustomView(View(context), callback)
        compose.waitForIdle()
        // Back ends fullscreen too, second call.
        Espresso.pressBack()
        assertEquals(2, hidden)
        chrome.onShowCustomView(View(context), callback)
        // Opening a new tab during fullscreen ends it, third call.
        browser.newTab()
        assertEquals(3, hidden)
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileUploadPassesOnlyContentUrisAndACancelGivesNull() {
        val scenario = compose.launch(viewIntent("https://upload.example/"))
        val browser = scenario.controller()
        browser.active.deliverPage()
        compose.waitForIdle()
        val chrome = shadowOf(browser.active.view).webChromeClient
        // A multi-select image request whose intent the app is expected to start.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Each callback call appends its answer, null included, so the list size counts calls.
        val answers = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it }
        // True tells WebView the app took the request and will answer through the callback.
        assertTrue(chrome.onShowFileChooser(browser.active.view, callback, params))
        // Three picked items, the middle one a file URI; only the two content URIs reach the page,
        // in order.
        val picked = Intent().apply {
            clipData = ClipData.newRawUri(null, Uri.parse("content://media/1")).apply {
                addItem(ClipData.Item(Uri.parse("file:///sdcard/secret")))
                addItem(ClipData.Item(Uri.parse("content://media/2")))
            }
        }
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, picked)
        }
        assertArrayEquals(arrayOf(Uri.parse("content://media/1"), Uri.parse("content://media/2")), answers.single())

        // A cancelled picker answers null, making the second entry.
        chrome.onShowFileChooser(browser.active.view, callback, params)
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        }
        assertEquals(2, answers.size)
        assertNull(answers.last())
    }
}
