package com.evmeno.browser.ui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.viewinterop.AndroidView
import com.evmeno.browser.core.OnboardingStep

/**
 * label is a string resource id and becomes the icon's content description.
 */
@Composable
fun ToolIcon(
    icon: ImageVector,
    label: Int,
    enabled: Boolean = true,
    onClick: () -> Unit,
    tint: Color = Color.Unspecified
) {
    IconButton(onClick = onClick, enabled = enabled) {
        // Unspecified tint falls back to the IconButton's content color, which follows enabled.
        Icon(
            imageVector = icon,
            contentDescription = stringResource(label),
            tint = if (tint == Color.Unspecified) LocalContentColor.current else tint
        )
    }
}

@Composable
fun WebFrame(view: View, modifier: Modifier = Modifier) {
    // onRelease empties the frame so the shared view has no parent left and another WebFrame can
    // adopt it.
    AndroidView(
        modifier = modifier,
        factory = { FrameLayout(it) },
        update = { frame ->
            // Move the shared view into this frame, detaching it from any previous parent.
            if (view.parent !== frame) {
                (view.parent as? ViewGroup)?.removeView(view)
                // Clearing the frame first leaves the shared view as its only child, even if some
                // other view was added earlier.
                frame.removeAllViews()
                // -1 is MATCH_PARENT in both directions, so the view fills the frame.
                frame.addView(view, FrameLayout.LayoutParams(-1, -1))
            }
        },
        onRelease = { it.removeAllViews() },
    )
}

private fun setPanel(state: MutableState<Panel>, value: Panel) { state.value = value }
private fun setQuery(state: MutableState<String>, value: String) { state.value = value }
private fun setOnboardingStep(state: MutableState<OnboardingStep>, value: OnboardingStep) { state.value = value }
internal fun setTextFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }
