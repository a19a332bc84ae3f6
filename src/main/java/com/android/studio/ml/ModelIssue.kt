/*
 * Models what a model provider can report: nothing, a licensing problem with an optional link and
 * a severity, or a privacy notice with dismiss actions.
 */
package com.android.studio.ml

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.ui.BrowserHyperlinkListener

import javax.swing.event.HyperlinkListener

sealed class ModelIssue {

  data class Link(val title: String, val url: String)

  data object None : ModelIssue()

  data class LicensingIssue(
    val description: String,
    val link: Link?,
    val severity: ModelError.Severity,
  ) : ModelIssue()

  /**
   * Links in the notice text open in the browser unless another hyperlink listener is passed.
   */
  data class PrivacyNotice(
    val text: String,
    val onDismiss: AnAction,
    val onSoftDismiss: (() -> Unit)? = null,
    val actions: List<AnAction>,
    val customHyperlinkListener: HyperlinkListener = BrowserHyperlinkListener.INSTANCE,
  ) : ModelIssue()
}
