/*
 * When invoked, this asks the view's listener to remove the action at its fixed index.
 */
package com.android.studio.ml.journeys.view

internal class RemoveActionCallback(private val view: JourneysEditorViewImpl, private val index: Int) : () -> Unit {
    override fun invoke() {
        view.listener.removeAction(index)
    }
}
