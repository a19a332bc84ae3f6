/*
 * Chooses the functions that a Compose preview generation works on, gated by a studio flag. The
 * work itself is handed to generateComposePreviews.
 */
package com.android.studio.ml.designer.compose.preview.transform

import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

/** Generates previews for the @Composable function at the caret, else for every @Composable function of the file. */
class GenerateComposePreviewAction : GenerateComposePreviewBaseAction("Generate Compose Preview") {
  override fun isActionFlagEnabled() = StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW.get()

  override fun getTargetComposableFunctions(e: AnActionEvent): List<KtNamedFunction> {
    // When the event has no Kotlin file, there is nothing to target.
    val file = e.getData(CommonDataKeys.PSI_FILE) as? KtFile ?: return emptyList()
    val offset = e.getData(CommonDataKeys.EDITOR)?.caretModel?.offset
    // The function at the caret counts only if it is composable. Otherwise every composable
    // function of the file is targeted.
    val atCaret = offset?.let { file.findFunctionAt(it) }?.takeIf { it.isComposable() }
    return atCaret?.let { listOf(it) } ?: file.functions.filter { it.isComposable() }
  }

  override fun actionPerformed(e: AnActionEvent) = generateComposePreviews(e)

  private fun KtNamedFunction.isComposable() = annotationEntries.any { it.shortName == "Composable" }
}
