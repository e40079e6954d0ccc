/*
 * Compose pieces for the browser shell: a toolbar row whose buttons and overflow menu follow the
 * active tab of a BrowserController, a site-information dialog that reads per-site settings and
 * writes blocking and zoom changes back through the controller, and a host that moves one shared
 * Android View into a Compose frame. Navigation buttons call controller methods directly, while
 * panel switches go back to the caller through onPanel. The small setters at the end each write
 * one value into a MutableState.
 */
package com.evmeno.browser.ui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evmeno.browser.R
import com.evmeno.browser.core.BrowserSettings
import com.evmeno.browser.core.OnboardingStep
import com.evmeno.browser.core.WebAddress
import com.evmeno.browser.data.Page
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.FailureType

/**
 * Bottom toolbar with back, forward, home, a tab counter and an overflow menu; every enabled state
 * is recomputed from browser.active on each recomposition, and the menu's open flag is local
 * remembered state.
 */
@Composable
internal fun ToolbarActions(
    browser: BrowserController,
    onFind: () -> Unit,
    onPanel: (Panel) -> Unit,
) {
    val tab = browser.active
    var menu by remember { mutableStateOf(false) }
    // Page actions need a real loaded page: not the home screen, no load failure, and a committed
    // URL.
    val pageAvailable = !tab.home && tab.failure == null && tab.committed != null
    // Number of tabs in the same (private or normal) mode as the active one
    val count = browser.tabs.count { it.isPrivate == tab.isPrivate }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToolIcon(Icons.Default.ArrowBack, R.string.browser_back, browser.canGoBack, browser::back)
        // On the home screen, forward is enabled whenever the tab still holds a URL, so it does
        // not depend on the tab's own forward history; on a page it follows tab.canForward.
        ToolIcon(
            Icons.Default.ArrowForward,
            R.string.browser_forward,
            if (tab.home) tab.url != null else tab.canForward,
            browser::forward,
        )
        ToolIcon(Icons.Default.Home, R.string.browser_home, !tab.home, browser::showHome)
        val label = stringResource(if (tab.isPrivate) R.string.tabs_private else R.string.tabs_title)
        // The accessibility description joins the mode label and the count, so screen readers hear
        // both even though the icon only shows the number.
        IconButton(
            onClick = { onPanel(Panel.TABS) },
            modifier = Modifier.semantics { contentDescription = "$label, $count" },
        ) {
            Surface(
                modifier = Modifier.size(24.dp),
                shape = RoundedCornerShape(6.dp),
                border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.onSurfaceVariant),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(count.toString(), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Box {
            ToolIcon(Icons.Default.MoreVert, R.string.browser_more, onClick = { menu = true })
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // List order is menu order: page actions first, then the panels hidden in private
                // mode, with settings always last. A private tab on a loaded page yields find,
                // reader, settings; a normal tab on the home screen yields bookmarks, history,
                // downloads, settings.
                val controls = buildList<Pair<Int, () -> Unit>> {
                    if (pageAvailable) {
                        add(R.string.browser_find to onFind)
                        add(R.string.reader_title to { onPanel(Panel.READER) })
                        if (!tab.isPrivate) {
                            // The label flips between remove and add by exact URL equality with
                            // the committed URL; toggleBookmark itself decides what to do.
                            val bookmarked = browser.data.bookmarks.any { it.url == tab.committed }
                            add(
                                (if (bookmarked) R.string.bookmarks_remove else R.string.bookmarks_add) to
                                    browser::toggleBookmark,
                            )
                            // pageAvailable already requires committed to be non-null, but the
                            // property is read again here, so let binds a non-null local for the
                            // Page.
                            tab.committed?.let { url ->
                                add(R.string.home_favorite_add to { browser.addFavorite(Page(tab.title, url)) })
                            }
                        }
                    }
                    if (!tab.isPrivate) {
                        add(R.string.bookmarks_title to { onPanel(Panel.BOOKMARKS) })
                        add(R.string.history_title to { onPanel(Panel.HISTORY) })
                        add(R.string.browser_downloads to { onPanel(Panel.DOWNLOADS) })
                    }
                    add(R.string.settings_title to { onPanel(Panel.SETTINGS) })
                }
                // The menu is closed before the action runs, so it does not stay open behind a
                // panel or find bar the action opens.
                controls.forEach { (labelRes, action) ->
                    DropdownMenuItem(
                        text = { Text(stringResource(labelRes)) },
                        onClick = {
                            menu = false
                            action()
                        },
                    )
                }
            }
        }
    }
}

/**
 * Dialog describing the connection to address's site, with a blocking switch and text zoom
 * controls; each change goes through the controller, and the dialog shows new values as
 * recomposition reads prefs again.
 */
@Composable
internal fun SiteInfo(browser: BrowserController, address: WebAddress, dismiss: () -> Unit) {
    val prefs = browser.siteSettings()
    // zoom is read once per composition; the buttons step by 10 from it, so at 100 they request 90
    // or 110, and reset requests DEFAULT_ZOOM.
    val site = browser.site(address); val zoom = prefs.textZoom(site)
    AlertDialog(onDismissRequest = dismiss, confirmButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.common_done)) } }, title = { Text(stringResource(R.string.site_information_title)) }, text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(address.host, style = MaterialTheme.typography.titleMedium)
        // A failure on the active tab decides the status text first; only with no failure does the
        // scheme pick the https or http connection text.
        Text(stringResource(when (browser.active.failure?.type) { FailureType.CERTIFICATE -> R.string.security_certificate_title; FailureType.BLOCKED_HTTP -> R.string.security_connection_http; FailureType.NETWORK -> R.string.error_page; null -> if (address.scheme == "https") R.string.security_connection_https else R.string.security_connection_http }))
        HorizontalDivider()
        SwitchRow(R.string.blocking_title, prefs.blockingEnabled(site), prefs.blockAds) { browser.setBlocking(address, it) }
        // The extra detail line appears only while the global blockAds setting is off, the same
        // flag passed to the switch row above.
        if (!prefs.blockAds) Text(stringResource(R.string.blocking_detail), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.browser_zoom_title), style = MaterialTheme.typography.titleSmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            val decrease = stringResource(R.string.browser_zoom_decrease); val reset = stringResource(R.string.browser_zoom_reset); val increase = stringResource(R.string.browser_zoom_increase)
            // Decrease is disabled once zoom reaches MIN_ZOOM, and increase below at MAX_ZOOM.
            TextButton(onClick = { browser.setZoom(address, zoom - 10) }, enabled = zoom > BrowserSettings.MIN_ZOOM, modifier = Modifier.semantics { contentDescription = decrease }) { Text("A-") }
            TextButton(onClick = { browser.setZoom(address, BrowserSettings.DEFAULT_ZOOM) }, modifier = Modifier.semantics { contentDescription = reset }) { Text("$zoom%") }
            TextButton(onClick = { browser.setZoom(address, zoom + 10) }, enabled = zoom < BrowserSettings.MAX_ZOOM, modifier = Modifier.semantics { contentDescription = increase }) { Text("A+") }
        }
    } })
}

/**
 * Hosts one View instance that may be shown by several composables over time, moving it into
 * whichever frame is composed.
 */
@Composable
fun WebFrame(view: View, modifier: Modifier = Modifier) {
    AndroidView(
        modifier = modifier,
        factory = { FrameLayout(it) },
        update = { frame ->
            // Move the shared view into this frame, detaching it from any previous parent.
            if (view.parent !== frame) {
                (view.parent as? ViewGroup)?.removeView(view)
                // Clearing the frame keeps the shared view as its only child.
                frame.removeAllViews()
                // MATCH_PARENT in both directions, so the view fills the frame.
                frame.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        },
        onRelease = { it.removeAllViews() },
    )
}

/**
 * These setters only assign the given value to the state.
 */
private fun setPanel(state: MutableState<Panel>, value: Panel) { state.value = value }
private fun setQuery(state: MutableState<String>, value: String) { state.value = value }
private fun setOnboardingStep(state: MutableState<OnboardingStep>, value: OnboardingStep) { state.value = value }
internal fun setTextFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }
