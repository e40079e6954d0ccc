/*
 * Builds the browser toolbar from shared mutable UI state, turning state holders into plain values
 * and user actions into remembered callbacks. The callbacks write back into the same MutableState
 * holders the caller supplied, so editing, info, find mode and the active panel travel back
 * through them. A submitted search is handed to BrowserController.submit.
 */
package com.evmeno.browser.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.BrowserTab

internal class BrowserToolbarContent(
    private val browser: BrowserController,
    private val tab: BrowserTab,
    private val input: MutableState<TextFieldValue>,
    private val editing: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val info: MutableState<Boolean>,
    private val finding: MutableState<Boolean>,
    private val panel: MutableState<Panel>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the states here subscribes this composable, so it recomposes when editing, input
        // or finding changes.
        val editingNow = editing.value
        val value = input.value
        val findingNow = finding.value
        // Each callback is remembered with the holders it captures as keys, so the toolbar gets
        // stable lambdas until a holder is replaced.
        val onStartEditing = remember(tab, input, editing) {
            { startEditing(tab, input, editing) }
        }
        val onInputChange = remember(input) {
            { next: TextFieldValue -> input.value = next }
        }
        val onSubmit = remember(input, keyboard, editing, browser) {
            {
                // Blank or whitespace-only input is ignored, so nothing is submitted and editing
                // stays active.
                if (input.value.text.isNotBlank()) {
                    // The text is read before finishEditing runs, so submission uses the query as
                    // entered.
                    val query = input.value.text
                    finishEditing(keyboard, editing)
                    browser.submit(query)
                }
            }
        }
        val onFinishEditing = remember(keyboard, editing) {
            { finishEditing(keyboard, editing) }
        }
        val onShowInfo = remember(info) {
            { info.value = true }
        }
        val onShowFind = remember(finding) {
            { finding.value = true }
        }
        val onCloseFind = remember(keyboard, browser, finding) {
            { closeFind(keyboard, browser, finding) }
        }
        // Takes the target panel from the toolbar and forwards it together with the panel,
        // editing, finding, browser and keyboard holders.
        val onShowPanel = remember(editing, keyboard, finding, browser) {
            { target: Panel -> showPanel(target, panel, editing, finding, browser, keyboard) }
        }
        BrowserToolbar(
            browser = browser,
            editing = editingNow,
            input = value,
            finding = findingNow,
            onEdit = onStartEditing,
            onInput = onInputChange,
            onSubmit = onSubmit,
            onCloseEdit = onFinishEditing,
            onInfo = onShowInfo,
            onFind = onShowFind,
            onCloseFind = onCloseFind,
            onPanel = onShowPanel
        )
    }
}
