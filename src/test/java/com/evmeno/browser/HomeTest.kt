package com.evmeno.browser

import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evmeno.browser.core.SearchEngine
import com.evmeno.browser.data.Page
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h3000dp")
class HomeTest {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun close() = compose.closeLaunched()

    @Test
    fun homeShowsFavoritesThatOpenAndGoAndItsGradientSwitch() {
        val browser = compose.launch().controller()
        compose.onNodeWithText(text(R.string.app_name)).assertExists()
        assertEquals(listOf("Google", "YouTube", "Wikipedia", "Netflix"), browser.data.favorites.map { it.title })
        compose.onNodeWithText("Wikipedia").performClick()
        compose.waitForIdle()
        assertEquals("https://www.wikipedia.org", shadowOf(browser.active.view).lastLoadedUrl)

        browser.showHome()
        compose.waitForIdle()
        repeat(4) { compose.onAllNodesWithContentDescription(text(R.string.common_delete))[0].performClick() }
        compose.waitForText(R.string.home_favorites_empty)
        assertTrue(browser.data.favorites.isEmpty())

        compose.onNodeWithContentDescription(text(R.string.home_gradient)).performClick()
        compose.waitForIdle()
        assertFalse(browser.data.settings.homeGradient)
    }

    @Test
    fun aSiteOfOnesOwnIsAddedByNameAndAValidAddress() {
        val browser = compose.launch().controller()
        compose.onAllNodesWithText(text(R.string.home_add))[0].performClick()
        compose.waitForText(R.string.home_more_title)
        compose.onNodeWithContentDescription(text(R.string.home_add)).performClick()
        compose.onNode(hasSetTextAction() and hasText(text(R.string.home_site_name))).performTextInput("My site")
        compose.onNode(hasSetTextAction() and hasText(text(R.string.home_site_url))).performTextInput("foo:bar")
        compose.onNodeWithText(text(R.string.common_save)).assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("foo:bar")).performTextReplacement("my.example/start")
        compose.onNodeWithText(text(R.string.common_save)).performClick()
        compose.waitForText(R.string.home_favorite_saved)
        assertEquals(Page("My site", "https://my.example/start"), browser.data.favorites.last())
    }

    @Test
    fun siteWallGroupsFiltersOpensAndAddsPopularSites() {
        val browser = compose.launch().controller()
        compose.onNodeWithText(text(R.string.home_more_title)).performClick()
        compose.waitForText(R.string.home_popular_ai)
        compose.onNodeWithText(text(R.string.home_popular_anime)).assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("git")
        compose.onNodeWithText(text(R.string.home_popular_ai)).assertDoesNotExist()
        compose.onNodeWithContentDescription(text(R.string.home_favorite_add)).performClick()
        compose.waitForText(R.string.home_favorite_saved)
        assertEquals("https://github.com", browser.data.favorites.last().url)
        compose.onNodeWithContentDescription(text(R.string.home_favorite_add)).performClick()
        compose.waitForText(R.string.home_favorite_exists)
        compose.onNodeWithText("GitHub").performClick()
        compose.waitForIdle()
        assertEquals("https://github.com", shadowOf(browser.active.view).lastLoadedUrl)

        // The menu's entry adds the page that is shown.
        browser.active.deliverPage(title = "GitHub home")
        browser.data.removeFavorite("https://github.com")
        compose.menu(R.string.home_favorite_add)
        compose.waitUntil(5_000) { browser.data.favorites.any { it.title == "GitHub home" } }
    }

    @Test
    fun onboardingStepsMoveTheBarAskForTheDefaultAndPickTheEngine() {
        val scenario = compose.launch(onboardingSeen = false)
        val browser = scenario.controller()
        compose.waitForText(R.string.onboarding_welcome)
        compose.onNodeWithContentDescription(text(R.string.onboarding_progress, "1", "5")).assertExists()
        compose.onNodeWithText("Skip").performClick()
        compose.waitForText(R.string.onboarding_layout)
        compose.onNodeWithText("Back").performClick()
        compose.waitForText(R.string.onboarding_welcome)
        compose.onNodeWithText(text(R.string.onboarding_next)).performClick()
        compose.onNodeWithText(text(R.string.onboarding_top)).performClick()
        assertTrue(browser.data.settings.addressBarTop)
        compose.onNodeWithText(text(R.string.onboarding_next)).performClick()
        compose.onNodeWithText(text(R.string.onboarding_next)).performClick()
        compose.waitForText(R.string.onboarding_default)
        compose.onNodeWithText("Set as default").performClick()
        scenario.onActivity {
            assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(it).nextStartedActivity.action)
        }
        compose.onNodeWithText(text(R.string.onboarding_next)).performClick()
        compose.waitForText(R.string.onboarding_finish)
        compose.onNodeWithText(text(R.string.search_engine_title)).performClick()
        compose.onNodeWithText("DuckDuckGo").performClick()
        assertEquals(SearchEngine.DUCKDUCKGO, browser.data.settings.searchEngine)
        compose.onNodeWithText(text(R.string.onboarding_start)).performClick()
        compose.waitForText(R.string.home_favorites)
        browser.submit("two words")
        assertEquals("https://duckduckgo.com/?q=two+words", shadowOf(browser.active.view).lastLoadedUrl)

        // Settings' replay entry opens it again.
        compose.menu(R.string.settings_title)
        compose.onNodeWithText(text(R.string.onboarding_reopen)).performClick()
        compose.waitForText(R.string.onboarding_welcome)
    }
}
