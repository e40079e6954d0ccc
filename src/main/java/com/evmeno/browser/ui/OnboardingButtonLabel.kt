/*
 * Shows the start label on the FINISH step and the next label on every other step, as a Text
 * inside a row.
 */
package com.evmeno.browser.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.evmeno.browser.R
import com.evmeno.browser.core.OnboardingStep

@Composable
fun RowScope.OnboardingButtonLabel(step: OnboardingStep) {
    Text(
        stringResource(if (step == OnboardingStep.FINISH) R.string.onboarding_start else R.string.onboarding_next)
    )
}
