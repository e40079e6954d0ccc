/*
 * Moves focus to the requester, then asks the software keyboard to appear if a controller exists.
 */
package com.evmeno.browser.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class FocusAndShowKeyboard(
    private val focus: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
) {
    fun show() {
        focus.requestFocus()
        keyboard?.show()
    }
}
