package com.evmeno.browser.ui

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.evmeno.browser.core.OnboardingStep
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.BrowserTab
import com.evmeno.browser.web.FullscreenVideo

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
 * With a null controller the keyboard is left alone, and only the editing flag is cleared.
 */
private fun finishEditing(keyboardController: SoftwareKeyboardController?, editingState: MutableState<Boolean>) {
    keyboardController?.hide()
    setEditing(editingState, false)
}

private fun closeFind(
    keyboardController: SoftwareKeyboardController?,
    controller: BrowserController,
    findingState: MutableState<Boolean>,
) {
    keyboardController?.hide()
    controller.find("")
    setFinding(findingState, false)
}

// Opens a panel, first closing an open address bar or find bar (which also hides the keyboard).
private fun showPanel(
    panel: Panel,
    state: MutableState<Panel>,
    editingState: MutableState<Boolean>,
    findingState: MutableState<Boolean>,
    controller: BrowserController,
    keyboardController: SoftwareKeyboardController?,
) {
    if (isEditing(editingState)) finishEditing(keyboardController, editingState)
    if (isFinding(findingState)) closeFind(keyboardController, controller, findingState)
    setPanel(state, panel)
}

private fun startEditing(
    tab: BrowserTab,
    textFieldState: MutableState<TextFieldValue>,
    editingState: MutableState<Boolean>,
) {
    val address = if (tab.home) "" else (tab.url ?: "")
    // The whole address is selected, so the first typed character replaces it. For example, "abc"
    // gets selection 0..3. The home tab and a tab with a null url both start from an empty field.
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
    // The branches are checked in order and only the first match acts, so one press closes exactly
    // one layer. Moving a branch changes which layer a press dismisses.
    when {
        fullscreenView != null -> fullscreen.hide()
        // Backing out of the welcome step leaves onboarding.
        readOnboardingStep(onboardingStepState) != null ->
            setOnboardingStep(
                onboardingStepState,
                readOnboardingStep(onboardingStepState)?.takeIf { it != OnboardingStep.WELCOME }?.back(),
            )
        // Notices steps back to Settings rather than straight to the browser, so it needs its own
        // branch before the general panel check.
        readPanel(panelState) == Panel.NOTICES -> setPanel(panelState, Panel.SETTINGS)
        readPanel(panelState) != Panel.BROWSER -> setPanel(panelState, Panel.BROWSER)
        // This branch and the find branch are reached only with no fullscreen video, no onboarding
        // step and the browser panel showing.
        isEditing(editingState) -> finishEditing(keyboardController, editingState)
        isFinding(findingState) -> closeFind(keyboardController, controller, findingState)
        else -> controller.systemBack()
    }
}
