/*
 * Builds the browser's settings screen as one Compose block, grouped under browsing, data,
 * feedback and about headings. The toggles and pickers show values from the BrowserSettings
 * snapshot passed in. They write by copying the controller's current settings with one field
 * changed and passing the copy to updateSettings; ad blocking goes through setBlockAds instead.
 * Rows that leave the screen either call the caller's callbacks or use the two private helpers.
 * The helpers start system activities and show a controller notification when startActivity
 * throws.
 */
package com.evmeno.browser.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evmeno.browser.R
import com.evmeno.browser.core.BrowserSettings
import com.evmeno.browser.core.FeedbackMail
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.SystemCredentials

/**
 * Renders the settings list. It writes changes back through the controller and hands navigation to
 * the caller's callbacks. onClear asks the caller to show the clear-data confirmation.
 */
internal class SettingsScreenItems(
    private val settings: BrowserSettings,
    private val browser: BrowserController,
    private val context: Context,
    private val onOnboarding: () -> Unit,
    private val onPrivacy: () -> Unit,
    private val onNotices: () -> Unit,
    private val onClear: () -> Unit,
    private val version: String,
) {

    // The whole settings list is rendered as a single lazy item.
    @Composable
    fun LazyItemScope.Content() {
        Text(
            stringResource(R.string.settings_browsing),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 16.dp, start = 16.dp),
        )
        // The shown value comes from the constructor's snapshot, but the write copies
        // browser.data.settings. Every other field therefore keeps what the controller holds now,
        // not what the snapshot held when this screen was built.
        SearchEnginePicker(settings.searchEngine) { engine ->
            browser.data.updateSettings(browser.data.settings.copy(searchEngine = engine))
        }
        HorizontalDivider(Modifier.padding(horizontal = 16.dp))
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // A Boolean picker: true keeps the address bar at the top, and false stores it
            // elsewhere.
            AddressBarPicker(settings.addressBarTop) { top ->
                browser.data.updateSettings(browser.data.settings.copy(addressBarTop = top))
            }
        }
        HorizontalDivider(Modifier.padding(horizontal = 16.dp))
        Box(Modifier.padding(horizontal = 16.dp, vertical = 5.dp)) {
            // The same copy-and-update pattern as the search engine picker, applied to the
            // httpsFirst flag.
            SwitchRow(
                R.string.privacy_https,
                settings.httpsFirst,
                onChange = { browser.data.updateSettings(browser.data.settings.copy(httpsFirst = it)) },
            )
        }
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // This is the only switch that calls a dedicated controller method, setBlockAds,
            // instead of updateSettings with a copied settings object.
            SwitchRow(
                R.string.blocking_title,
                settings.blockAds,
                onChange = { browser.setBlockAds(it) },
            )
            Text(
                stringResource(R.string.blocking_detail),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The row has no switch of its own. Tapping it hands off to openSystemSettings, which
        // leaves the app for the system's credential settings.
        ListItem(
            headlineContent = { Text(stringResource(R.string.passwords_title)) },
            supportingContent = { Text(stringResource(R.string.passwords_body)) },
            modifier = Modifier.clickable { openSystemSettings(context, browser) },
        )
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            SwitchRow(
                R.string.home_gradient,
                settings.homeGradient,
                onChange = { browser.data.updateSettings(browser.data.settings.copy(homeGradient = it)) },
            )
        }
        // The method reference is called with no arguments, so choosing and reading the file is
        // left entirely to the controller.
        ListItem(
            headlineContent = { Text(stringResource(R.string.bookmarks_import_file)) },
            modifier = Modifier.clickable(onClick = browser::pickBookmarkFile),
        )
        ListItem(
            headlineContent = { Text(stringResource(R.string.onboarding_reopen)) },
            modifier = Modifier.clickable(onClick = onOnboarding),
        )
        HorizontalDivider(Modifier.padding(horizontal = 16.dp))
        Text(
            stringResource(R.string.settings_data),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 16.dp, start = 16.dp),
        )
        // Tapping this row calls onClear and nothing else.
        ListItem(
            headlineContent = { Text(stringResource(R.string.mac_clear_data)) },
            supportingContent = { Text(stringResource(R.string.clear_data_body)) },
            modifier = Modifier.clickable(onClick = onClear),
        )
        HorizontalDivider(Modifier.padding(horizontal = 16.dp))
        Text(
            stringResource(R.string.feedback_help),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 16.dp, start = 16.dp),
        )
        // The same version string shown in the about section is passed into the feedback mail.
        ListItem(
            headlineContent = { Text(stringResource(R.string.feedback_send)) },
            modifier = Modifier.clickable { sendFeedback(version, browser, context) },
        )
        HorizontalDivider(Modifier.padding(horizontal = 16.dp))
        Text(
            stringResource(R.string.settings_about),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 16.dp, start = 16.dp),
        )
        ListItem(
            headlineContent = { Text(stringResource(R.string.about_version)) },
            supportingContent = { Text(version) },
        )
        // This row is static: it has no supporting text and no click handler.
        ListItem(
            headlineContent = { Text(stringResource(R.string.about_engine)) },
        )
        ListItem(
            headlineContent = { Text(stringResource(R.string.privacy_policy)) },
            supportingContent = { Text(stringResource(R.string.about_privacy_detail)) },
            modifier = Modifier.clickable(onClick = onPrivacy),
        )
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_licenses)) },
            modifier = Modifier.clickable(onClick = onNotices),
        )
    }

}

/**
 * The intent is built from this app's own package name. runCatching turns any exception from
 * startActivity, such as no activity matching the intent, into the passwords_unavailable notice
 * instead of a crash.
 */
private fun openSystemSettings(context: Context, browser: BrowserController) {
    val intent = SystemCredentials.settingsIntent(context.packageName)
    runCatching { context.startActivity(intent) }
        .onFailure { browser.notify(R.string.passwords_unavailable) }
}

private fun sendFeedback(version: String, browser: BrowserController, context: Context) {
    // ACTION_SENDTO with a mailto URI limits the handlers to apps that accept that scheme.
    // FeedbackMail.mailto receives the app version, the Android release name and the SDK level,
    // for example "14" and 34.
    val intent = Intent(
        Intent.ACTION_SENDTO,
        Uri.parse(FeedbackMail.mailto(version, Build.VERSION.RELEASE, Build.VERSION.SDK_INT)),
    )
    // If no app handles the mailto intent, startActivity throws, and the user sees
    // feedback_unavailable instead of the app failing.
    runCatching { context.startActivity(intent) }
        .onFailure { browser.notify(R.string.feedback_unavailable) }
}
