/*
 * Draws the whole browser screen as a Compose tree. A padded column shows one main view: a spinner
 * while browsing data is cleared, then onboarding, then whichever panel the shared panel state
 * selects. Layers drawn after the column sit on top of it: the reader surface, the snackbar host,
 * or, while a custom view is present, a black full-screen video layer with picture-in-picture and
 * close controls. The caller owns all the MutableState objects, and each panel callback does its
 * action and then usually sets panel back to BROWSER.
 */
package com.evmeno.browser.ui

import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.evmeno.browser.R
import com.evmeno.browser.core.OnboardingStep
import com.evmeno.browser.data.Page
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.BrowserTab
import com.evmeno.browser.web.FullscreenVideo

/**
 * Children of the outer Box are drawn in order, so everything declared after the Column paints
 * over it.
 */
@Composable
internal fun BrowserAppContent(
    browser: BrowserController,
    tab: BrowserTab,
    onboarding: MutableState<OnboardingStep?>,
    panel: MutableState<Panel>,
    input: MutableState<TextFieldValue>,
    editing: MutableState<Boolean>,
    info: MutableState<Boolean>,
    finding: MutableState<Boolean>,
    fullscreen: FullscreenVideo,
    snackbars: SnackbarHostState,
    keyboard: SoftwareKeyboardController?,
    dark: Boolean,
    context: Context,
    customView: View?,
    showPanel: (Panel) -> Unit,
    finishEditing: () -> Unit,
) {
    // 关键流程：阅读器只叠加在浏览器面板之上，不替换底层浏览器状态。
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The inset modifiers consume what earlier ones applied, so imePadding adds only the
        // keyboard height beyond the navigation bar and content never sits under system bars or
        // the keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                .navigationBarsPadding()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Branch order sets priority: clearing hides everything, and onboarding hides all
            // panels until its state becomes null.
            when {
                browser.clearing -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                onboarding.value != null -> {
                    // The value is read again here, and a MutableState property cannot be
                    // smart-cast after the null check, so checkNotNull restates the non-null
                    // guarantee.
                    val step = checkNotNull(onboarding.value)
                    OnboardingScreen(
                        browser = browser,
                        step = step,
                        onChange = { onboarding.value = it },
                    )
                }
                // The reader is drawn over the browser panel, so READER shows the browser underneath.
                else -> when (panel.value.takeUnless { it == Panel.READER } ?: Panel.BROWSER) {
                    Panel.BROWSER -> {
                        // The toolbar is wrapped in a lambda so the same content can be placed
                        // before or after the page area, depending on the address bar setting.
                        val toolbar: @Composable () -> Unit = {
                            BrowserToolbarContent(
                                browser = browser,
                                tab = tab,
                                input = input,
                                editing = editing,
                                keyboard = keyboard,
                                info = info,
                                finding = finding,
                                panel = panel,
                            )()
                        }
                        // This is read on each recomposition, so changing the setting moves the
                        // toolbar between top and bottom.
                        val addressBarTop = browser.data.settings.addressBarTop
                        if (addressBarTop) toolbar()
                        // weight(1f) gives the page area all the height the toolbar leaves,
                        // whichever side the toolbar is on.
                        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                            // Editing wins over home, home over an error, and an error over the
                            // live page; if tab.web is null, the area stays empty.
                            when {
                                // Editing is finished before the page opens, so the suggestion
                                // list and keyboard close before navigation starts.
                                editing.value -> Suggestions(browser, input.value.text) { page ->
                                    finishEditing()
                                    browser.open(page)
                                }
                                // Two of the callbacks passed here both switch to the SITES panel;
                                // the other opens a page directly.
                                tab.home -> HomeScreen(
                                    browser,
                                    dark,
                                    { showPanel(Panel.SITES) },
                                    browser::open,
                                    { showPanel(Panel.SITES) },
                                )
                                // tab.failure is a property read twice, so it cannot be smart-cast
                                // and checkNotNull is needed.
                                tab.failure != null -> ErrorPage(checkNotNull(tab.failure), browser)
                                else -> tab.web?.let { WebFrame(it, Modifier.fillMaxSize()) }
                            }
                        }
                        if (!addressBarTop) toolbar()
                    }
                    // A new tab returns to the browser only when newTab reports success; otherwise
                    // the tabs screen stays open.
                    Panel.TABS -> TabsScreen(
                        browser = browser,
                        onBack = { panel.value = Panel.BROWSER },
                        onOpen = {
                            browser.select(it)
                            panel.value = Panel.BROWSER
                        },
                        onNew = {
                            if (browser.newTab(it)) panel.value = Panel.BROWSER
                        },
                    )
                    Panel.SITES -> SiteWall(
                        browser = browser,
                        onBack = { panel.value = Panel.BROWSER },
                        onOpen = {
                            browser.open(it)
                            panel.value = Panel.BROWSER
                        },
                    )
                    // Removal reuses toggleBookmark with a page taken from the bookmarks list
                    // itself.
                    Panel.BOOKMARKS -> PageListScreen(
                        title = R.string.bookmarks_title,
                        emptyMessage = R.string.empty_bookmarks,
                        pages = browser.data.bookmarks,
                        onBack = { panel.value = Panel.BROWSER },
                        onOpen = {
                            browser.open(it)
                            panel.value = Panel.BROWSER
                        },
                        onRemove = { browser.data.toggleBookmark(it) },
                    )
                    Panel.HISTORY -> HistoryScreen(
                        browser = browser,
                        onBack = { panel.value = Panel.BROWSER },
                        onOpen = {
                            browser.open(it)
                            panel.value = Panel.BROWSER
                        },
                    )
                    Panel.DOWNLOADS -> DownloadScreen(
                        browser = browser,
                        onBack = { panel.value = Panel.BROWSER },
                    )
                    // onClear switches to BROWSER before clearing, so the spinner branch shows
                    // while clearing runs and the browser panel, not settings, appears afterwards.
                    Panel.SETTINGS -> SettingsScreen(
                        browser = browser,
                        onBack = { panel.value = Panel.BROWSER },
                        onNotices = { panel.value = Panel.NOTICES },
                        onOnboarding = { onboarding.value = browser.data.onboarding.reopen() },
                        onClear = {
                            panel.value = Panel.BROWSER
                            browser.clearBrowsingData()
                        },
                        onPrivacy = {
                            browser.open(Page(context.getString(R.string.privacy_policy), "https://privacy.example/privacy.html"))
                            panel.value = Panel.BROWSER
                        },
                    )
                    // Back leads to SETTINGS, not BROWSER, because notices are opened from the
                    // settings screen.
                    Panel.NOTICES -> NoticesScreen(
                        notices = browser.assets.notices,
                        onBack = { panel.value = Panel.SETTINGS },
                    )
                    // This branch is never reached, because READER is mapped to BROWSER above; it
                    // exists only to make the when exhaustive.
                    Panel.READER -> Unit
                }
            }
        }

        // The reader covers the browser panel using the same insets as the column, and it is
        // suppressed while a custom view is full screen.
        if (customView == null && panel.value == Panel.READER) {
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
                    )
                    .navigationBarsPadding()
                    .imePadding(),
                color = MaterialTheme.colorScheme.background,
            ) {
                // BrowserReaderContent returns a composable, which is invoked here; the panel
                // state is passed in so the reader can change it itself.
                BrowserReaderContent(browser = browser, panel = panel)()
            }
        }
        // In normal mode, snackbars appear at the top below the status bar; in video mode, the
        // host moves into the black layer at the bottom.
        if (customView == null) {
            SnackbarHost(
                hostState = snackbars,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        } else {
            // The black box covers the column and any reader, so only the custom view and its
            // controls remain visible.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.TopStart,
            ) {
                WebFrame(customView, Modifier.fillMaxSize())
                // In picture-in-picture the window is tiny, so buttons and snackbars are left out
                // and only the video is drawn.
                if (!fullscreen.inPip) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The button appears only when PiP is supported; if enterPip returns
                        // false, the user gets a notice instead of a silent failure.
                        if (fullscreen.supportsPip) {
                            Button(
                                onClick = {
                                    if (!fullscreen.enterPip()) browser.notify(R.string.video_pip_failed)
                                },
                            ) { Text(stringResource(R.string.video_pip)) }
                        }
                        // The translucent rounded backing keeps the close control readable over
                        // bright video.
                        Surface(shape = RoundedCornerShape(24.dp), color = Color.Black.copy(alpha = 0.66f)) {
                            BrowserFullscreenClose(video = fullscreen)()
                        }
                    }
                    // This host is inside the PiP check, so snackbars are not drawn while the
                    // video is in picture-in-picture.
                    SnackbarHost(
                        hostState = snackbars,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .padding(12.dp),
                    )
                }
            }
        }
    }
}
