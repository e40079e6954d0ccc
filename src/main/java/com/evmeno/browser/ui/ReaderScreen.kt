/*
 * Shows a reader view of the active tab's page by running an extractor script against the tab's
 * WebView and rendering the returned title and text as selectable, scrolling text. The article and
 * failed states are keyed on the tab id and committed URL, so both reset, and the effect runs
 * again, whenever the user switches tabs or navigates. The layout picks among the article, an
 * unavailable message and a spinner.
 */
package com.evmeno.browser.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.evmeno.browser.R
import com.evmeno.browser.core.Article
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.ReaderScript
import com.evmeno.browser.web.extractArticle

import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun ReaderScreen(
    browser: BrowserController,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val active = browser.active

    // Load the extractor script once; if it is missing (or the tab has no
    // live WebView) we can't extract and show the same honest fallback.
    val script = remember {
        runCatching { ReaderScript.load(context) }.getOrNull()
    }

    // Keying remember on the tab id and committed URL drops a previous page's article, so stale
    // text is never shown for a new page.
    var article by remember(active.id, active.committed) { mutableStateOf<Article?>(null) }
    var failed by remember(active.id, active.committed) { mutableStateOf(false) }

    LaunchedEffect(active.id, active.committed, script) {
        val web = active.web
        val currentUrl = active.committed
        // Home pages, error pages and tabs without a committed URL are marked failed at once,
        // without running the extractor.
        if (script == null || web == null || active.home || active.failure != null || currentUrl == null) {
            failed = true
            return@LaunchedEffect
        }
        // Bound the extraction so the panel can't stay on the spinner forever.
        val result = withTimeoutOrNull(8_000) {
            runCatching { web.extractArticle(script) }.getOrNull()
        }
        if (result == null) {
            // No article / timeout / exception -> honest message.
            failed = true
        } else {
            article = result
        }
    }

    Column(Modifier.fillMaxSize()) {
        PanelHeader(R.string.reader_title, onBack)

        // The article is checked first, so a result wins over failed; the spinner shows only while
        // neither has been set.
        when {
            article != null -> SelectionContainer {
                Column(
                    Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                ) {
                    // The safe call is needed because a delegated var such as article cannot be
                    // smart-cast after the null check above.
                    val title = article?.title.orEmpty()
                    if (title.isNotBlank()) {
                        Text(title, style = MaterialTheme.typography.headlineSmall)
                    }
                    Text(
                        text = article?.text.orEmpty(),
                        modifier = Modifier.padding(top = 16.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            failed -> EmptyLabel(R.string.reader_unavailable)
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}
