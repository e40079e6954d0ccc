/*
 * Renders a centred header block inside a lazy grid cell. The block is a row holding an optional
 * 48dp logo beside a title, with an explanatory paragraph below it in private mode. The isPrivate
 * flag chooses both the title string and whether that paragraph appears. The logo arrives as
 * observed State, so it can appear after the header first draws.
 */
package com.evmeno.browser.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evmeno.browser.R

@Composable
internal fun LazyGridItemScope.HomeScreenItem(
    isPrivate: Boolean,
    logo: State<ImageBitmap?>,
) {
    Column(
        Modifier.fillMaxWidth().padding(bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(StartStyle.inset),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Reading logo.value subscribes this composable to the state, so the image appears
                // on recomposition once a bitmap is set; while it is null, the row holds only the
                // title.
                logo.value?.let {
                    // The image is decorative, so it has no content description; Crop fills the
                    // clipped 48dp square without letterboxing.
                    Image(
                        it,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp).clip(StartStyle.tile),
                        contentScale = ContentScale.Crop
                    )

                }

                // The title switches between the private-tabs label and the app name, and marking
                // it as a heading lets accessibility services jump to it.
                Text(
                    stringResource(
                        if (isPrivate) R.string.tabs_private else R.string.app_name
                    ),
                    modifier = Modifier.semantics { heading() },
                    fontWeight = FontWeight.SemiBold,
                    style = StartStyle.title,
                )
            }
            // Only private mode adds this body text; otherwise the column ends after the row,
            // keeping its 18dp bottom padding.
            if (isPrivate) {
                Text(
                    stringResource(R.string.tabs_private_body),
                    Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }

        }
    }
