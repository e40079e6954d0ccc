package com.evmeno.browser.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evmeno.browser.R
import com.evmeno.browser.core.WebAddress
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.FailureType

@Composable
private fun SiteInfo(browser: BrowserController, address: WebAddress, dismiss: () -> Unit) {
    val prefs = browser.siteSettings()
    val site = browser.site(address); val zoom = prefs.textZoom(site)
    AlertDialog(onDismissRequest = dismiss, confirmButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.browser_done)) } }, title = { Text(stringResource(R.string.site_information_title)) }, text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(address.host, style = MaterialTheme.typography.titleMedium)
        // With no failure on the active tab, only the "https" scheme gets the secure label; any
        // other scheme shows the HTTP label. A failure type always takes precedence over the
        // scheme.
        Text(stringResource(when (browser.active.failure?.type) { FailureType.CERTIFICATE -> R.string.security_certificate_title; FailureType.BLOCKED_HTTP -> R.string.security_connection_http; FailureType.NETWORK -> R.string.error_page; null -> if (address.scheme == "https") R.string.security_connection_https else R.string.security_connection_http }))
        HorizontalDivider()
        SwitchRow(R.string.blocking_title, prefs.blockingEnabled(site), prefs.blockAds) { browser.setBlocking(address, it) }
        // This note appears only while prefs.blockAds is off.
        if (!prefs.blockAds) Text(stringResource(R.string.blocking_detail), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.browser_zoom_title), style = MaterialTheme.typography.titleSmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The strings are read here because stringResource is composable and cannot be called
            // inside the semantics lambdas.
            val decrease = stringResource(R.string.browser_zoom_decrease); val reset = stringResource(R.string.browser_zoom_reset); val increase = stringResource(R.string.browser_zoom_increase)
            // Zoom moves in steps of 10 and is disabled once it reaches 50 or lower. From 60, one
            // press gives 50.
            TextButton(onClick = { browser.setZoom(address, zoom - 10) }, enabled = zoom > 50, modifier = Modifier.semantics { contentDescription = decrease }) { Text("A-") }
            // Always enabled; it shows the current percentage and sets zoom back to 100.
            TextButton(onClick = { browser.setZoom(address, 100) }, modifier = Modifier.semantics { contentDescription = reset }) { Text("$zoom%") }
            // Disabled once zoom reaches 200, so 190 goes to 200 and stops there.
            TextButton(onClick = { browser.setZoom(address, zoom + 10) }, enabled = zoom < 200, modifier = Modifier.semantics { contentDescription = increase }) { Text("A+") }
        }
    } })
}
