package com.evmeno.browser.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evmeno.browser.R
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.FailureType
import com.evmeno.browser.web.PageFailure

@Composable
internal fun ErrorPage(
    failure: PageFailure,
    controller: BrowserController,
) {
    // Both `when` blocks list every FailureType with no else branch, so adding a new type will not
    // compile until it gets a title here and a body below.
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
        // Scrolls when the text is taller than the screen; the Box keeps it centred when it fits.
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
            Text(
                failure.address.host,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(stringResource(body), textAlign = TextAlign.Center)
            // Retry is offered for every failure type.
            Button(
                onClick = controller::reload,
                content = { Text(stringResource(R.string.action_retry)) },
            )
            // Only offered when the page can still be opened over plain HTTP.
            if (failure.fallback != null) {
                TextButton(
                    onClick = { controller.continueOverHttp(failure) },
                    content = { Text(stringResource(R.string.action_open_http)) },
                )
            }
        }
    }
}

/**
 * Row with a text label and a switch; labelRes must be a string resource id.
 */
@Composable
fun SwitchRow(
    labelRes: Int,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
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
        // The Switch is not merged with the Text beside it, so it carries the same label for
        // accessibility services to announce.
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
