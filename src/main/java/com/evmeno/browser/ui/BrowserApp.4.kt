package com.evmeno.browser.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evmeno.browser.R
import com.evmeno.browser.data.Page
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.BrowserTab

@Composable
private fun Suggestions(
    controller: BrowserController, query: String, onPick: (Page) -> Unit
) {
    // Private tabs draw no suggestions from stored bookmarks, favorites or history.
    val pool = if (controller.active.isPrivate) emptyList()
    else controller.data.bookmarks + controller.data.favorites +
            controller.data.history.map { Page(it.title, it.url) }
    // The suggestions are recomputed only when the query or the pool changes. Lists compare by
    // content, so a freshly built pool with the same entries keeps the cached result.
    val items = remember(query, pool) { controller.assets.suggest(query, pool) }
    // With reverseLayout the first suggestion is drawn at the bottom and the list grows upward
    // from there.
    LazyColumn(modifier = Modifier.fillMaxSize(), reverseLayout = true) {
        // LazyColumn keys must be unique, so suggest must not return two pages with the same url.
        items(items, key = { it.url }) { page ->
            Row(
                modifier = Modifier.fillMaxWidth().clip(pSm)
                    .clickable { onPick(page) }
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank favicon falls back to a search or globe icon, depending on whether the
                // row is a search.
                if (page.favicon.isNotBlank()) {
                    SvgImage(page.favicon, Modifier.size(18.dp).clip(pXs))
                } else {
                    Icon(
                        if (page.isSearch) Icons.Rounded.Search else Icons.Rounded.Public,
                        null, Modifier.size(18.dp), tint = p3
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        page.text, color = p1, fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium
                    )
                    // Search rows show only their text and no url line.
                    if (!page.isSearch) Text(
                        page.url, color = p3, fontSize = 11.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

// ---- find toolbar ----------------------------------------------------------

@Composable
private fun FindBar(tab: BrowserTab, controller: BrowserController, onClose: () -> Unit) {
    // The text is seeded from the tab once and not re-read, so later changes to findQuery do not
    // overwrite what the user is typing.
    var query by remember { mutableStateOf(tab.findQuery) }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the bar appears, not on every recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Column {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ToolIcon(
                Icons.Default.Close, R.string.common_close, onClick = onClose
            )
            TextField(
                query, { query = it; controller.find(it) },
                modifier = Modifier.weight(1f).focusRequester(focus),
                singleLine = true, placeholder = { Text(stringResource(R.string.find_in_page)) },
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { controller.findNext(true) })
            )
            // Both arrows stay disabled until a result exists with at least one match.
            ToolIcon(
                Icons.Default.KeyboardArrowUp, R.string.find_previous,
                enabled = (tab.findResult?.count ?: 0) > 0, onClick = { controller.findNext(false) }
            )
            ToolIcon(
                Icons.Default.KeyboardArrowDown, R.string.find_next,
                enabled = (tab.findResult?.count ?: 0) > 0, onClick = { controller.findNext(true) }
            )
        }
        // No counter is shown before the first result arrives.
        tab.findResult?.let { result ->
            Text(
                stringResource(R.string.find_matches, result.index, result.count),
                Modifier.align(Alignment.End).padding(top = 2.dp, end = 16.dp, bottom = 6.dp),
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
