/*
 * Draws the browser's address toolbar as one row whose contents depend on whether an address is
 * loaded. With an address, it shows a site-info button, the page host, and a stop or reload button
 * chosen from the tab's load progress. Without one, it shows a plain search icon and a
 * placeholder. Tapping the text area calls onEdit. The row keeps no state of its own, so it shows
 * the values it was built with.
 */
package com.evmeno.browser.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evmeno.browser.R
import com.evmeno.browser.core.WebAddress
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.BrowserTab

internal class BrowserToolbarRow(
    private val address: WebAddress?,
    private val onInfo: () -> Unit,
    private val onEdit: () -> Unit,
    private val tab: BrowserTab,
    private val browser: BrowserController,
) {
    @Composable
    fun Content() {
        // The label is read here because stringResource is composable and cannot be called inside
        // the non-composable semantics block below.
        val searchLabel = stringResource(R.string.search_address)
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (address != null) {
                ToolIcon(Icons.Default.Info, R.string.browser_site_info, onClick = onInfo)
            } else {
                // This icon is decorative, so its null contentDescription keeps screen readers
                // silent about it. The clickable box next to it carries the search label.
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null,
                    modifier = Modifier.padding(start = 16.dp, end = 10.dp),
                )
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .size(48.dp)
                    .clickable(role = Role.Button, onClick = onEdit)
                    .semantics { contentDescription = searchLabel },
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    text = address?.host ?: stringResource(R.string.search_placeholder),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            if (address != null) {
                // Progress below 1f counts as still loading. At 0.4 the Close icon appears and
                // calls browser.stop, and at 1.0 the Refresh icon calls browser.reload.
                if (tab.progress < 1f) ToolIcon(Icons.Default.Close, R.string.browser_stop, onClick = browser::stop) else ToolIcon(Icons.Default.Refresh, R.string.browser_reload, onClick = browser::reload)
            }
        }
    }
}
