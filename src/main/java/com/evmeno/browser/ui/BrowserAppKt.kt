package com.evmeno.browser.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evmeno.browser.R
import com.evmeno.browser.data.Page
import com.evmeno.browser.web.BrowserController

@Composable
private fun ToolbarActions(
    browser: BrowserController,
    onFind: () -> Unit,
    onPanel: (Panel) -> Unit,
) {
    val tab = browser.active
    var menu by remember { mutableStateOf(false) }
    // Page-specific actions need a loaded page: not home, no failure, and a committed URL. Find,
    // reader, bookmark and favorite all depend on this.
    val pageAvailable = !tab.home && tab.failure == null && tab.committed != null
    // Number of tabs in the same (private or normal) mode as the active one
    val count = browser.tabs.count { it.isPrivate == tab.isPrivate }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToolIcon(Icons.Default.ArrowBack, R.string.browser_back, browser.canGoBack, browser::back)
        ToolIcon(
            Icons.Default.ArrowForward,
            R.string.browser_forward,
            if (tab.home) tab.url != null else tab.canForward,
            browser::forward,
        )
        ToolIcon(Icons.Default.Home, R.string.browser_home, !tab.home, browser::showHome)
        val label = stringResource(if (tab.isPrivate) R.string.tabs_private else R.string.tabs_title)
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
                val controls = buildList<Pair<Int, () -> Unit>> {
                    if (pageAvailable) {
                        add(R.string.browser_find to onFind)
                        add(R.string.reader_title to { onPanel(Panel.READER) })
                        // Private tabs get no bookmark or favorite entries, and no bookmarks,
                        // history or downloads panels. Settings is always offered.
                        if (!tab.isPrivate) {
                            // Bookmark state is matched against the committed URL, not the typed
                            // one. The label flips between add and remove, and both call the same
                            // toggle.
                            val bookmarked = browser.data.bookmarks.any { it.url == tab.committed }
                            add(
                                (if (bookmarked) R.string.bookmarks_remove else R.string.bookmarks_add) to
                                    browser::toggleBookmark,
                            )
                            // The let provides a non-null URL for Page. The pageAvailable check
                            // above already requires committed to be set.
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
                // The menu is closed before the action runs, so a panel opened by the action does
                // not appear under an open menu.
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
