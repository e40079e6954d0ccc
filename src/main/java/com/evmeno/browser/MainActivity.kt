/*
 * Hosts the Compose browser. It loads the bundled assets on an IO thread, builds a
 * BrowserController from them, and shows a spinner, or an error if loading fails, until then. View
 * and web-search intents are queued from onCreate and onNewIntent, and they reach the controller
 * only once it exists and is not clearing data. The activity also opens the system pickers for
 * page file uploads and bookmark import, asks for the default-browser role, and passes lifecycle
 * and picture-in-picture events on to the controller and FullscreenVideo.
 */
package com.evmeno.browser

import android.app.role.RoleManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.evmeno.browser.data.BrowserAssets
import com.evmeno.browser.data.BrowserData
import com.evmeno.browser.ui.BrowserApp
import com.evmeno.browser.ui.HopTheme
import com.evmeno.browser.ui.importBookmarks
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.FullscreenVideo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so reading it earlier throws.
     */
    internal lateinit var fullscreen: FullscreenVideo
        private set
    /**
     * Compose state, so assigning it recomposes the content from the startup screen to BrowserApp.
     * It stays null until the assets load, and callers treat null as not ready.
     */
    internal var browser by mutableStateOf<BrowserController?>(null)
    /**
     * True between onResume and onPause.
     */
    internal var foreground = false

    /**
     * Holds intents that arrive before the controller exists or while it is clearing.
     * deliverIntents drains it.
     */
    private val pendingIntents = ArrayDeque<Intent>()
    /**
     * The page's open file-chooser request. finishFileSelection nulls this field before answering,
     * so each callback gets exactly one value.
     */
    private var fileSelection: ValueCallback<Array<Uri>>? = null
    private val webFiles = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        // Only content URIs are passed to the page, at most 30 of them.
        val picked = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            ?.filter { it.scheme == ContentResolver.SCHEME_CONTENT }
            ?.take(30)
            ?.toTypedArray()
            ?.takeIf { it.isNotEmpty() }
        // Cancelling, or picking no content URIs, delivers null.
        finishFileSelection(picked)
    }

    private val bookmarkFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val controller = browser
        // A null uri means the picker was cancelled. A null controller means startup has not
        // finished, so the import is skipped without a message.
        if (uri != null && controller != null) lifecycleScope.launch {
            importBookmarks(controller, this@MainActivity, uri, { controller.notify(R.string.bookmarks_saved) }, controller::notify, {})
        }
    }

    private val browserRole = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A cancelled or refused request shows nothing.
        if (it.resultCode == RESULT_OK) browser?.notify(R.string.onboarding_default_success)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        fullscreen = FullscreenVideo(this)
        // On recreation the launching intent is not queued a second time.
        if (savedInstanceState == null) queue(intent)

        setContent {
            var startupFailed by remember { mutableStateOf(false) }
            // Runs once. runCatching turns an exception during asset loading into startupFailed
            // instead of a crash.
            LaunchedEffect(Unit) {
                val assets = withContext(Dispatchers.IO) {
                    runCatching { BrowserAssets(this@MainActivity.assets) }
                }
                assets
                    .onSuccess { loaded ->
                        val controller = BrowserController(this@MainActivity, loaded, BrowserData(this@MainActivity, localeTag(this@MainActivity)))
                        browser = controller
                        controller.activateInitialTab()
                        // A clear that an earlier run left unfinished is finished first.
                        if (controller.data.clearPending()) controller.clearBrowsingData()
                        // Intents go out last, after the tab and the pending clear. If clearing is
                        // still true, deliverIntents leaves the queue intact for a later call.
                        deliverIntents()
                    }
                    .onFailure { startupFailed = true }
            }
            val activeTab = browser?.active
            val privateMode = activeTab?.isPrivate == true
            // SideEffect runs after every recomposition, so the bar colours and FLAG_SECURE follow
            // whichever tab is active.
            HopTheme(privateMode) { dark ->
                SideEffect { applyBrowserAppearance(privateMode, dark) }
                when (val controller = browser) {
                    null -> Surface(color = MaterialTheme.colorScheme.background) { StartupContent(startupFailed) }
                    else -> BrowserApp(controller, fullscreen, dark)
                }
            }
        }
    }

    private fun applyBrowserAppearance(privateMode: Boolean, dark: Boolean) {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Light bar icons are chosen whenever the theme is not dark.
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
        // Private tabs block screenshots and screen recording.
        if (privateMode) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        queue(intent)
        // If the controller is not ready yet, the intent stays queued until startup calls
        // deliverIntents.
        deliverIntents()
    }

    private fun queue(source: Intent) {
        // Other actions, such as the launcher's MAIN, are ignored. With 8 intents queued, a ninth
        // removes the oldest, so the queue stays at 8.
        if (source.action == Intent.ACTION_VIEW || source.action == Intent.ACTION_WEB_SEARCH) {
            // Keep at most 8 pending intents, dropping the oldest.
            while (pendingIntents.size >= 8) pendingIntents.removeFirst()
            pendingIntents.addLast(source)
        }
    }

    internal fun deliverIntents(): Boolean {
        // Returns false and leaves the queue untouched.
        if (isFinishing || isDestroyed) return false
        val controller = browser ?: return false
        if (controller.clearing) return false
        var opened = false
        while (pendingIntents.isNotEmpty()) {
            // Each intent is removed before it is handled, so one that throws is dropped, not
            // retried. Because opened sits on the right of ||, handleIntent still runs for every
            // intent: results true then false give true.
            opened = runCatching { controller.handleIntent(pendingIntents.removeFirst()) }.getOrDefault(false) || opened
        }
        return opened
    }

    internal fun selectWebFiles(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams,
    ): Boolean {
        // An earlier unanswered callback gets null before it is replaced.
        finishFileSelection(null)
        fileSelection = callback
        // If the chooser intent cannot be launched, the callback gets null at once. Returning true
        // tells WebView that the callback will be answered.
        runCatching { webFiles.launch(params.createIntent()) }.onFailure { finishFileSelection(null) }
        return true
    }

    private fun finishFileSelection(value: Array<Uri>?) {
        val callback = fileSelection
        fileSelection = null
        callback?.onReceiveValue(value)
    }

    internal fun pickBookmarkFile() {
        // octet-stream lets the user pick HTML exports that carry a generic type.
        runCatching { bookmarkFile.launch(arrayOf("text/html", "application/xhtml+xml", "application/octet-stream")) }
            .onFailure { browser?.notify(R.string.bookmarks_import_failed) }
    }

    internal fun requestDefaultBrowser() {
        // RoleManager needs Android Q. Older versions, an unavailable role, or a failed role
        // request all fall through to the default-apps settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roles = getSystemService(RoleManager::class.java)
            if (roles?.isRoleAvailable(RoleManager.ROLE_BROWSER) == true) {
                // If the role is already held, only success is reported.
                if (roles.isRoleHeld(RoleManager.ROLE_BROWSER)) {
                    browser?.notify(R.string.onboarding_default_success)
                    return
                } else if (runCatching {
                        browserRole.launch(roles.createRequestRoleIntent(RoleManager.ROLE_BROWSER))
                    }.isSuccess) return
            }
        }
        startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
    }

    override fun onResume() {
        super.onResume()
        foreground = true
        browser?.onResume()
    }

    /**
     * foreground is cleared before the controller pauses.
     */
    override fun onPause() { foreground = false; browser?.onPause(); super.onPause() }
    override fun onStop() { browser?.onStop(); super.onStop() }
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture starts only when an active tab exists and is not private. A null tab
        // compares as not false.
        if (browser?.active?.isPrivate == false) fullscreen.enterPip()
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, newConfig)
        fullscreen.onPipChanged(inPip)
    }

    override fun onDestroy() {
        // A pending file callback gets null before the controller is destroyed.
        finishFileSelection(null)
        browser?.destroy()
        super.onDestroy()
    }
}

/** The region of the first configured locale, such as "TW"; it picks the default favorites. */
private fun localeTag(context: Context): String = context.resources.configuration.locales[0].country

/** Shown until the bundled data has loaded, or instead of the browser when it could not load. */
@Composable
private fun StartupContent(failed: Boolean) {
    // On failure the error_page text is shown; otherwise a spinner.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (failed) Text(stringResource(R.string.error_page)) else CircularProgressIndicator()
    }
}
