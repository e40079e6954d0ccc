/*
 * Checks that the first launch shows onboarding and that closing it leads home. A later launch
 * must skip onboarding, so the first close is stored.
 */
package com.evmeno.browser

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun close() = compose.closeLaunched()

    @Test
    fun firstLaunchShowsOnboardingOnceThenHome() {
        compose.launch(onboardingSeen = false)
        compose.waitForText(R.string.onboarding_welcome)
        compose.onNodeWithContentDescription(text(R.string.common_close)).performClick()
        compose.onNodeWithText(text(R.string.home_favorites)).assertExists()
        compose.closeLaunched()

        // Even with onboardingSeen false again, the stored state keeps the welcome page from
        // returning.
        compose.launch(onboardingSeen = false)
        compose.waitForText(R.string.home_favorites)
        compose.onNodeWithText(text(R.string.onboarding_welcome)).assertDoesNotExist()
    }
}
