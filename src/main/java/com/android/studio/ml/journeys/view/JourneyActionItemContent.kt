/*
 * Renders an editable action card as a lazy-list item and sends what the user types to the editor
 * listener. A snapshotFlow over the remembered text state drives the listener: the first non-empty
 * text adds a new action, and later text updates the last entry of the model's action list. The
 * card reports its focus changes back, and a tap moves focus to its field.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput

class JourneyActionItemContent(private val view: JourneysEditorViewImpl) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val textState = remember { TextFieldState() }
        // Stays true after the first add, so clearing the field and typing again updates the
        // action instead of adding one; empty text is ignored.
        var hasCreatedAction by remember { mutableStateOf(false) }
        var hasFocus by remember { mutableStateOf(false) }
        val focusRequester = remember { FocusRequester() }
        // The first non-empty text creates a new action; later edits update it.
        LaunchedEffect(textState) {
            snapshotFlow { textState.text.toString() }.collect { text ->
                if (text.isNotEmpty()) {
                    if (hasCreatedAction) {
                        // Assumes the action added earlier is still last in the list; with three
                        // actions this updates index 2.
                        view.listener.actionValueUpdated(view.model.actionValueList.value.size - 1, text)
                    } else {
                        view.listener.addNewActionWithText(text)
                        hasCreatedAction = true
                    }
                }
            }
        }
        view.ActionCard(
            Modifier
                .onFocusChanged { focusState -> hasFocus = focusState.hasFocus }
                // Tapping anywhere on the card moves focus to its text field.
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { focusRequester.requestFocus() })
                },
            textState,
            focusRequester,
            false,
            hasFocus,
            false,
        )
    }
}
