package com.evmeno.browser.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.evmeno.browser.R
import com.evmeno.browser.core.OnboardingStep
import com.evmeno.browser.core.WebAddress
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.FullscreenVideo

// Root browser screen: holds the screen state, runs the onboarding, notice and
// external navigation effects, and shows the surface with the download dialog.
@Composable
fun BrowserApp(
    browser: BrowserController,
    fullscreen: FullscreenVideo,
    secureWindow: Boolean,
) {
    var panel by remember { mutableStateOf(Panel.BROWSER) }
    // Saveable so the onboarding step survives recreation; the effect below only starts onboarding
    // when no step is restored, so rotating mid-onboarding does not restart it.
    var flow by rememberSaveable { mutableStateOf<OnboardingStep?>(null) }
    LaunchedEffect(browser) {
        if (flow == null) {
            flow = browser.data.onboarding.firstRun()
        }
    }
    val activity = LocalContext.current
    val active = browser.active
    // Keyed on the active tab id, so address editing, find and site info reset whenever another
    // tab becomes active.
    var editing by remember(active.id) { mutableStateOf(false) }
    var draft by remember(active.id) { mutableStateOf(TextFieldValue()) }
    var finding by remember(active.id) { mutableStateOf(false) }
    var siteInfo by remember(active.id) { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    val snackbar = remember { SnackbarHostState() }
    val notice = browser.notice
    // Resolved during composition because stringResource cannot be called inside the effect; the
    // message is also a key so a new string restarts the effect.
    val noticeMessage = notice?.let { stringResource(it) }
    LaunchedEffect(notice, noticeMessage) {
        val message = noticeMessage ?: return@LaunchedEffect
        snackbar.showSnackbar(message)
        // showSnackbar suspends until the snackbar goes away, so the notice is cleared only after
        // it was shown.
        browser.dismissNotice()
    }
    val externalNavigation = browser.externalNavigation
    LaunchedEffect(externalNavigation) {
        // 0L means no external navigation yet, so the first composition changes nothing; any other
        // new value closes editing, find, site info and panels.
        if (externalNavigation == 0L) return@LaunchedEffect
        if (editing) finishEditing(keyboard) { editing = false }
        if (finding) closeFind(keyboard, browser) { finding = false }
        siteInfo = false
        panel = Panel.BROWSER
    }
    val fullscreenView = fullscreen.view
    BackHandler(
        enabled = fullscreenView != null || flow != null || panel != Panel.BROWSER ||
            editing || finding || browser.canHandleSystemBack,
    ) {
        // Back closes layers from the top: fullscreen video, onboarding, panel, address editing,
        // find, then page history. The enabled condition must list the same cases, or back would
        // leave the app instead.
        when {
            fullscreenView != null -> fullscreen.close()
            flow != null -> flow = null
            panel != Panel.BROWSER -> panel = Panel.BROWSER
            editing -> finishEditing(keyboard) { editing = false }
            finding -> closeFind(keyboard, browser) { finding = false }
            else -> browser.systemBack()
        }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        BrowserAppContent(
            fullscreen = fullscreenView,
            snackbar = snackbar,
            browser = browser,
            flow = flow,
            activity = activity,
            panel = panel,
            active = active,
            draft = draft,
            editing = editing,
            keyboard = keyboard,
            siteInfo = siteInfo,
            finding = finding,
            secureWindow = secureWindow,
            video = fullscreen,
        )
    }
    // The home page has no site address, and an unparsable url gives null; either way site info is
    // not shown.
    val address = if (active.home) null else active.url?.let(WebAddress::parse)
    if (siteInfo && address != null) {
        SiteInfo(browser, address) { siteInfo = false }
    }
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
                    if (offer.isPrivate) {
                        Text(stringResource(R.string.download_private_persistence))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = browser::dismissDownload) {
                    Text(stringResource(R.string.download_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = browser::dismissDownload) {
                    Text(stringResource(R.string.download_cancel))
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

private enum class Panel { BROWSER, TABS, SETTINGS, DATA }

private fun finishEditing(keyboard: SoftwareKeyboardController?, close: () -> Unit) {
    close()
    keyboard?.hide()
}

private fun closeFind(
    keyboard: SoftwareKeyboardController?,
    browser: BrowserController,
    close: () -> Unit,
) {
    close()
    keyboard?.hide()
    browser.clearFind()
}
