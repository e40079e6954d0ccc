package com.evmeno.browser.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evmeno.browser.R
import com.evmeno.browser.core.WebAddress
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.BrowserTab

/**
 * Draws one of three mutually exclusive rows: the address editor, the find bar, or the normal bar.
 * Editing takes priority when both editing and finding are true.
 */
@Composable
private fun BrowserToolbar(
    browser: BrowserController,
    editing: Boolean,
    input: TextFieldValue,
    finding: Boolean,
    onEdit: () -> Unit,
    onInput: (TextFieldValue) -> Unit,
    onSubmit: () -> Unit,
    onCloseEdit: () -> Unit,
    onInfo: () -> Unit,
    onFind: () -> Unit,
    onCloseFind: () -> Unit,
    onPanel: (Panel) -> Unit,
) {
    val tab = browser.active
    Surface(
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        tonalElevation = 3.dp,
    ) {
        Column {
            // Shown only while a real page loads, so it disappears once progress reaches 1 and
            // stays hidden on the home tab and while editing or finding.
            if (!tab.home && tab.progress < 1f && !editing && !finding) {
                LinearProgressIndicator(
                    progress = { tab.progress },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            if (editing) {
                // Keyed by tab so switching tabs while editing starts a fresh field.
                key(tab.id) {
                    // Inside the key block, so each tab gets its own FocusRequester and a tab
                    // switch during editing does not reuse the previous one.
                    val focusRequester = remember { FocusRequester() }
                    val keyboard = LocalSoftwareKeyboardController.current
                    // Runs once each time this block enters composition, either on opening the
                    // editor or on changing tabs. It runs after the focusRequester modifier is
                    // attached. The keyboard controller can be null, and then only focus is
                    // requested.
                    LaunchedEffect(Unit) {
                        focusRequester.requestFocus()
                        keyboard?.show()
                    }
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ToolIcon(Icons.Default.Close, R.string.common_cancel, onClick = onCloseEdit)
                        // The text and selection come from the caller through input and onInput,
                        // so the caller owns the edited value and its cursor.
                        TextField(
                            value = input,
                            onValueChange = onInput,
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusRequester),
                            placeholder = { Text(stringResource(R.string.toolbar_address_hint)) },
                            trailingIcon = {
                                ToolIcon(
                                    Icons.AutoMirrored.Filled.ArrowForward,
                                    R.string.toolbar_go,
                                    enabled = input.text.isNotBlank(),
                                    onClick = onSubmit,
                                )
                            },
                            keyboardOptions = KeyboardOptions(
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Uri,
                                imeAction = ImeAction.Go,
                            ),
                            keyboardActions = KeyboardActions(onGo = { onSubmit() }),
                            singleLine = true,
                            shape = RoundedCornerShape(24.dp),
                            colors = TextFieldDefaults.colors(
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                            ),
                        )
                    }
                }
            } else if (finding) {
                FindBar(tab, browser, onCloseFind)
            } else {
                // On the home tab there is no address to show, so the whole card only opens the
                // editor.
                if (tab.home) {
                    Surface(
                        onClick = onEdit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        shape = StartStyle.card,
                        color = MaterialTheme.colorScheme.surface,
                        shadowElevation = StartStyle.elevation,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Default.Search,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                stringResource(R.string.toolbar_address_hint),
                                modifier = Modifier.padding(start = 12.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                } else {
                    // Null when the tab has no URL.
                    val address = tab.url?.let { WebAddress.parse(it) }
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 12.dp, top = 6.dp, end = 12.dp),
                        shape = RoundedCornerShape(28.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ToolIcon(Icons.Default.Info, R.string.toolbar_site_info, onClick = onInfo)
                            // Shows the parsed address when there is one and otherwise the raw
                            // URL. A tab with no URL gets an empty label rather than a null.
                            Text(
                                address?.toString() ?: tab.url.orEmpty(),
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable(onClick = onEdit)
                                    .padding(vertical = 12.dp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            ToolIcon(Icons.Default.Refresh, R.string.toolbar_reload, onClick = { browser.reload() })
                        }
                    }
                }
                // The actions row appears under both the home card and the address bar, but never
                // while editing or finding.
                ToolbarActions(browser, onFind, onPanel)
            }
        }
    }
}

@Composable
private fun FindBar(
    tab: BrowserTab,
    browser: BrowserController,
    onClose: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToolIcon(Icons.Default.Close, R.string.common_cancel, onClick = onClose)
        // The query is written to the tab before searching, so each tab keeps its own query. Every
        // keystroke, including one that clears the field, starts a new search.
        TextField(
            value = tab.findQuery,
            onValueChange = { query ->
                tab.findQuery = query
                browser.findInPage(query)
            },
            modifier = Modifier.weight(1f),
            placeholder = { Text(stringResource(R.string.toolbar_find_in_page)) },
            singleLine = true,
            trailingIcon = {
                Text(
                    pluralStringResource(R.plurals.toolbar_find_matches, tab.findMatches, tab.findMatches),
                    style = MaterialTheme.typography.labelSmall,
                )
            },
            colors = TextFieldDefaults.colors(
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        // Previous and next stay disabled while the tab reports zero matches.
        ToolIcon(Icons.Default.ChevronLeft, R.string.toolbar_find_previous, enabled = tab.findMatches > 0, onClick = {
            browser.findNext(backwards = true)
        })
        ToolIcon(Icons.Default.ChevronRight, R.string.toolbar_find_next, enabled = tab.findMatches > 0, onClick = {
            browser.findNext(backwards = false)
        })
    }
}

/**
 * Icon button described by a string resource; [tint] overrides the current content colour.
 */
@Composable
fun ToolIcon(
    icon: ImageVector,
    label: Int,
    enabled: Boolean = true,
    onClick: () -> Unit,
    tint: Color = Color.Unspecified,
) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(
            icon,
            contentDescription = stringResource(label),
            tint = if (tint != Color.Unspecified) tint else LocalContentColor.current,
            modifier = Modifier.size(24.dp),
        )
    }
}
