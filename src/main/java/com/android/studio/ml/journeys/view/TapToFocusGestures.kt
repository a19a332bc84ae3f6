/*
 * Waits for taps in a pointer-input scope and, on each tap, requests focus through the given
 * FocusRequester, suspending while tap detection runs.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapToFocusGestures(private val focusRequester: FocusRequester) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(
            onTap = {
                focusRequester.requestFocus()
            }
        )
    }
}
