/*
 * Sends edited title text to the listener only when it differs from the model's current name.
 */
package com.android.studio.ml.journeys.view

class JourneyTitleUpdate(private val view: JourneysEditorViewImpl) : suspend (String) -> Unit {
    override suspend fun invoke(text: String) {
        if (view.model.name.value != text) {
            view.listener.nameTextUpdated(text)
        }
    }
}
