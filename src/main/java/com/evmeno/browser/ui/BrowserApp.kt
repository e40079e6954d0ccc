/*
 * Builds the browser's root Compose screen and the toolbar, find bar, suggestion list, error page
 * and small widgets it uses. BrowserApp owns the UI state: the open panel, the onboarding step,
 * and per-tab flags for address editing, find and site info. It passes these as MutableState
 * holders to plain functions such as showPanel, finishEditing, closeFind and handleBack, which
 * change them outside composition. Notices, external navigations and back presses reach that state
 * through LaunchedEffect and BackHandler. BrowserToolbar then shows one of three modes from the
 * editing and finding flags: the address text field, the find bar, or the address row with its
 * actions.
 */
package com.evmeno.browser.ui

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.evmeno.browser.R
import com.evmeno.browser.core.OnboardingStep
import com.evmeno.browser.core.WebAddress
import com.evmeno.browser.data.Page
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.BrowserTab
import com.evmeno.browser.web.FailureType
import com.evmeno.browser.web.FullscreenVideo
import com.evmeno.browser.web.PageFailure

// Root browser screen: holds the screen state, runs the onboarding, notice and
// external navigation effects, and shows the surface with the download dialog.
@Composable
fun BrowserApp(
    browser: BrowserController,
    fullscreen: FullscreenVideo,
    dark: Boolean,
) {
    // Uses plain remember, not rememberSaveable, so the open panel resets to BROWSER when the
    // activity is recreated.
    val panel = remember { mutableStateOf(Panel.BROWSER) }
    // Held in rememberSaveable so a step in progress survives recreation. Null means onboarding is
    // not showing.
    val flow = rememberSaveable { mutableStateOf<OnboardingStep?>(null) }
    // Asks the onboarding store for a first step only while none is set, so a restored step is not
    // replaced. The effect runs again if the browser controller instance changes.
    LaunchedEffect(browser) {
        if (flow.value == null) {
            flow.value = browser.data.onboarding.firstRun()
        }
    }
    val context = LocalContext.current
    // Every state remembered with active.id as key below is dropped and rebuilt when the active
    // tab changes. Switching tabs therefore closes the address editor, the find bar and site info,
    // and clears the draft.
    val active = browser.active
    val editing = remember(active.id) { mutableStateOf(false) }
    val draft = remember(active.id) { mutableStateOf(TextFieldValue()) }
    val finding = remember(active.id) { mutableStateOf(false) }
    val siteInfo = remember(active.id) { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    val snackbar = remember { SnackbarHostState() }
    val notice = browser.notice
    // The string is resolved here because stringResource can only be called during composition,
    // not inside the effect.
    val noticeMessage = notice?.let { stringResource(it) }
    // showSnackbar suspends until the snackbar goes away, and only then is the notice cleared on
    // the controller. A new notice arriving first cancels this run and starts another.
    LaunchedEffect(notice, noticeMessage) {
        val message = noticeMessage ?: return@LaunchedEffect
        snackbar.showSnackbar(message)
        browser.dismissNotice()
    }
    // This Long works as a trigger: each new non-zero value re-runs the effect below, and 0 means
    // no external navigation has happened yet.
    val externalNavigation = browser.externalNavigation
    LaunchedEffect(externalNavigation) {
        // Before showing the browser, it closes the address editor and the find bar, which also
        // hides the keyboard, and hides site info.
        if (externalNavigation == 0L) return@LaunchedEffect
        if (isEditing(editing)) finishEditing(keyboard, editing)
        if (isFinding(finding)) closeFind(keyboard, browser, finding)
        siteInfo.value = false
        setPanel(panel, Panel.BROWSER)
    }
    val fullscreenView = fullscreen.view
    // The enabled condition matches the branches of handleBack. Back is taken here only when some
    // layer is open or the controller can go back itself; otherwise the press goes to the next
    // handler.
    BackHandler(
        enabled = fullscreenView != null || flow.value != null || panel.value != Panel.BROWSER ||
            editing.value || finding.value || browser.canHandleSystemBack,
    ) {
        handleBack(fullscreenView, fullscreen, browser, flow, panel, editing, keyboard, finding)
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Passes the state holders themselves, so the content can read and write the same state
        // this screen owns. showPanel and finishEditing get lambdas that already hold the state
        // they act on.
        BrowserAppContent(
            browser = browser,
            tab = active,
            onboarding = flow,
            panel = panel,
            input = draft,
            editing = editing,
            info = siteInfo,
            finding = finding,
            fullscreen = fullscreen,
            snackbars = snackbar,
            keyboard = keyboard,
            dark = dark,
            context = context,
            customView = fullscreenView,
            showPanel = { showPanel(it, panel, editing, finding, browser, keyboard) },
            finishEditing = { finishEditing(keyboard, editing) },
        )
    }
    // Null on the home tab or when the tab has no URL. Site info is drawn only when its flag is
    // set and an address exists.
    val address = if (active.home) null else active.url?.let(WebAddress::parse)
    if (siteInfo.value && address != null) {
        SiteInfo(browser, address) { siteInfo.value = false }
    }
    // The dialog is shown while the controller holds a download offer. Both the cancel button and
    // dismissing the dialog call dismissDownload.
    browser.offer?.let { offer ->
        AlertDialog(
            onDismissRequest = browser::dismissDownload,
            title = { Text(stringResource(R.string.download_title)) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(offer.name, style = MaterialTheme.typography.titleSmall)
                    Text(offer.address.host)
                    Text(stringResource(R.string.download_risk_body))
                    // This extra line is added only when the offer itself is marked private,
                    // independent of the active tab's flag used for the secure policy below.
                    if (offer.isPrivate) {
                        Text(stringResource(R.string.download_private_persistence))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = browser::confirmDownload) {
                    Text(stringResource(R.string.download_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = browser::dismissDownload) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            properties = DialogProperties(
                securePolicy = if (active.isPrivate) {
                    SecureFlagPolicy.SecureOn
                } else {
                    SecureFlagPolicy.Inherit
                },
            ),
        )
    }
}

/**
 * These small accessors read and write the MutableState holders passed in, so the non-composable
 * helpers below can change state owned by BrowserApp.
 */
private fun readPanel(state: MutableState<Panel>): Panel = state.value

private fun setPanel(state: MutableState<Panel>, value: Panel) { state.value = value }

private fun readOnboardingStep(state: MutableState<OnboardingStep?>): OnboardingStep? = state.value

private fun setOnboardingStep(state: MutableState<OnboardingStep?>, value: OnboardingStep?) {
    state.value = value
}

private fun isEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setEditing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readTextField(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun setTextField(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun isFinding(state: MutableState<Boolean>): Boolean = state.value

private fun setFinding(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Hides the keyboard before clearing the flag. The call is safe on devices with no keyboard
 * controller because of the null-safe call.
 */
internal fun finishEditing(keyboardController: SoftwareKeyboardController?, editingState: MutableState<Boolean>) {
    keyboardController?.hide()
    setEditing(editingState, false)
}

/**
 * Sends an empty search to the controller before the find bar closes, then clears the flag.
 */
internal fun closeFind(
    keyboardController: SoftwareKeyboardController?,
    controller: BrowserController,
    findingState: MutableState<Boolean>,
) {
    keyboardController?.hide()
    controller.find("")
    setFinding(findingState, false)
}

// Opens a panel, first closing an open address bar or find bar (which also hides the keyboard).
internal fun showPanel(
    panel: Panel,
    state: MutableState<Panel>,
    editingState: MutableState<Boolean>,
    findingState: MutableState<Boolean>,
    controller: BrowserController,
    keyboardController: SoftwareKeyboardController?,
) {
    // Closing the editor or find bar first means no text field is left focused under the new
    // panel.
    if (isEditing(editingState)) finishEditing(keyboardController, editingState)
    if (isFinding(findingState)) closeFind(keyboardController, controller, findingState)
    setPanel(state, panel)
}

internal fun startEditing(
    tab: BrowserTab,
    textFieldState: MutableState<TextFieldValue>,
    editingState: MutableState<Boolean>,
) {
    val address = if (tab.home) "" else (tab.url ?: "")
    setTextField(
        textFieldState,
        TextFieldValue(address, selection = TextRange(0, address.length)),
    )
    setEditing(editingState, true)
}

// Back press closes the topmost layer first; only a plain browser view goes back in the page.
private fun handleBack(
    fullscreenView: View?,
    fullscreen: FullscreenVideo,
    controller: BrowserController,
    onboardingStepState: MutableState<OnboardingStep?>,
    panelState: MutableState<Panel>,
    editingState: MutableState<Boolean>,
    keyboardController: SoftwareKeyboardController?,
    findingState: MutableState<Boolean>,
) {
    // The branches are checked in order, so only one layer closes per press. A fullscreen video
    // goes first, then onboarding, then panels, the address editor and the find bar. The page's
    // own history is used only when none of these is open.
    when {
        fullscreenView != null -> fullscreen.hide()
        // Backing out of the welcome step leaves onboarding.
        readOnboardingStep(onboardingStepState) != null ->
            setOnboardingStep(
                onboardingStepState,
                readOnboardingStep(onboardingStepState)?.takeIf { it != OnboardingStep.WELCOME }?.back(),
            )
        // The notices panel returns to settings instead of the browser, so it takes two presses to
        // reach the page from notices.
        readPanel(panelState) == Panel.NOTICES -> setPanel(panelState, Panel.SETTINGS)
        readPanel(panelState) != Panel.BROWSER -> setPanel(panelState, Panel.BROWSER)
        isEditing(editingState) -> finishEditing(keyboardController, editingState)
        isFinding(findingState) -> closeFind(keyboardController, controller, findingState)
        else -> controller.systemBack()
    }
}

/**
 * The toolbar shows one of three modes, with editing first, then find, then the normal address
 * row. When both flags are set, editing wins.
 */
@Composable
internal fun BrowserToolbar(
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
            // The progress bar is hidden on the home tab and while the editor or find bar is open,
            // and it disappears once progress reaches 1.
            if (!tab.home && tab.progress < 1f && !editing && !finding) {
                LinearProgressIndicator(
                    progress = { tab.progress },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            if (editing) {
                // Keyed by tab so switching tabs while editing starts a fresh field.
                key(tab.id) {
                    val focusRequester = remember { FocusRequester() }
                    val keyboard = LocalSoftwareKeyboardController.current
                    // Runs once each time the editor enters composition, or again after a tab
                    // switch through the key. It focuses the field and then asks for the keyboard.
                    LaunchedEffect(Unit) {
                        focusRequester.requestFocus()
                        keyboard?.show()
                    }
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ToolIcon(Icons.Default.Close, R.string.common_cancel, onClick = onCloseEdit)
                        TextField(
                            value = input,
                            onValueChange = onInput,
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusRequester),
                            placeholder = { Text(stringResource(R.string.search_placeholder)) },
                            trailingIcon = { SearchSubmitIcon(input, onSubmit).Content() },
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
                // On the home tab the bar is a tappable search card that only opens the editor. It
                // shows placeholder text, not the draft.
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
                                stringResource(R.string.search_placeholder),
                                modifier = Modifier.padding(start = 12.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                } else {
                    // A tab with no URL gives a null address, which BrowserToolbarRow receives as
                    // is.
                    val address = tab.url?.let { WebAddress.parse(it) }
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 12.dp, top = 6.dp, end = 12.dp),
                        shape = RoundedCornerShape(28.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        BrowserToolbarRow(address, onInfo, onEdit, tab, browser).Content()
                    }
                }
                // The actions row appears under both the home card and the address row, but not
                // while editing or finding.
                ToolbarActions(browser, onFind, onPanel)
            }
        }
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
    // An unspecified tint falls back to LocalContentColor, so the icon takes the colour that
    // IconButton provides for its enabled or disabled state.
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(
            icon,
            contentDescription = stringResource(label),
            tint = if (tint != Color.Unspecified) tint else LocalContentColor.current,
            modifier = Modifier.size(24.dp),
        )
    }
}

@Composable
internal fun Suggestions(
    controller: BrowserController, query: String, onPick: (Page) -> Unit
) {
    // Private tabs draw no suggestions from stored bookmarks, favorites or history.
    val pool = if (controller.active.isPrivate) emptyList()
    else controller.data.bookmarks + controller.data.favorites +
            controller.data.history.map { Page(it.title, it.url) }
    // remember is keyed on the query and the pool, so suggest runs again only when either one
    // compares unequal. Because items are keyed by URL, the result must not hold the same URL
    // twice, since LazyColumn rejects duplicate keys.
    val items = remember(query, pool) { controller.assets.suggest(query, pool) }
    // reverseLayout places the first suggestion at the bottom, and the list grows upward from
    // there.
    LazyColumn(modifier = Modifier.fillMaxSize(), reverseLayout = true) {
        items(items, key = { it.url }) { page ->
            Row(
                modifier = Modifier.fillMaxWidth().clip(StartStyle.tile)
                    .clickable { onPick(page) }
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Rounded.Public,
                    null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        page.label, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium
                    )
                    Text(
                        page.url, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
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
    // The query starts from the tab's stored find query and is then held locally. Each edit is
    // sent straight to the controller as a new search.
    var query by remember { mutableStateOf(tab.findQuery) }
    val focus = remember { FocusRequester() }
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
                singleLine = true, placeholder = { Text(stringResource(R.string.browser_find)) },
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { controller.findNext(true) })
            )
            // Both arrows are disabled when there is no result or the result has zero matches,
            // with a missing result counted as 0.
            ToolIcon(
                Icons.Default.KeyboardArrowUp, R.string.find_previous,
                enabled = (tab.findResult?.count ?: 0) > 0, onClick = { controller.findNext(false) }
            )
            ToolIcon(
                Icons.Default.KeyboardArrowDown, R.string.find_next,
                enabled = (tab.findResult?.count ?: 0) > 0, onClick = { controller.findNext(true) }
            )
        }
        // The match line appears only while a result exists. The string resource formats the index
        // and the count, in that order.
        tab.findResult?.let { result ->
            Text(
                stringResource(R.string.find_matches, result.index, result.count),
                Modifier.align(Alignment.End).padding(top = 2.dp, end = 16.dp, bottom = 6.dp),
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

@Composable
internal fun ErrorPage(
    failure: PageFailure,
    controller: BrowserController,
) {
    // Both when blocks must cover every FailureType. A new type needs both a title and a body
    // added here.
    val title = when (failure.type) {
        FailureType.NETWORK -> R.string.error_page
        FailureType.CERTIFICATE -> R.string.security_certificate_title
        FailureType.BLOCKED_HTTP -> R.string.privacy_http_warning
    }
    val body = when (failure.type) {
        FailureType.NETWORK -> R.string.error_page_body
        FailureType.CERTIFICATE -> R.string.security_certificate_body
        FailureType.BLOCKED_HTTP -> R.string.security_connection_http
    }
    Box(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(title),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
            // Shows only the host of the failing address, not the full URL.
            Text(
                failure.address.host,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(stringResource(body), textAlign = TextAlign.Center)
            // Retry reloads through the controller, and this page is left to the caller to
            // replace.
            Button(
                onClick = controller::reload,
                content = { Text(stringResource(R.string.error_retry)) },
            )
            // Only offered when the page can still be opened over plain HTTP.
            if (failure.fallback != null) {
                TextButton(
                    onClick = { controller.continueOverHttp(failure) },
                    content = { Text(stringResource(R.string.http_continue)) },
                )
            }
        }
    }
}

@Composable
fun SwitchRow(
    labelRes: Int,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    // Only the Switch toggles the value, because the label Text has no click handler.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(labelRes),
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
        )
        // The visible label is also set as the switch's content description, so accessibility
        // services read the same text.
        val label = stringResource(labelRes)
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            modifier = Modifier.semantics {
                contentDescription = label
            },
        )
    }
}
