/*
 * Gathers the project declarations that target composables take as parameter types and turns them
 * into a prompt section, with helpers for error notifications. Type names are read from the
 * parameter type text. Every .kt file under the guessed project directory is then searched by
 * regex, and each declaration found is cut out by bracket counting.
 */
package com.android.studio.ml.designer.compose.preview.transform.utils

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import org.jetbrains.kotlin.psi.KtNamedFunction

/** A class, interface or object of the project that a composable takes as a parameter type. */
data class ComposableDependency(val name: String, val file: VirtualFile, val text: String)

fun extractComposableDependencies(composableFunctions: List<KtNamedFunction>): List<ComposableDependency> {
  val names = composableFunctions.flatMap { f ->
    f.valueParameters.mapNotNull { it.typeReference?.text?.substringBefore('<')?.removeSuffix("?")?.substringAfterLast('.')?.trim() }
  }.filter { it.isNotEmpty() }.toSet()
  if (names.isEmpty()) return emptyList()
  /**
   * The project is taken from the first function's file.
   */
  val project = composableFunctions.firstOrNull()?.containingFile?.project ?: return emptyList()
  val dir = ProjectUtil.guessProjectDir(project) ?: return emptyList()
  val psiManager = PsiManager.getInstance(project)
  return kotlinFiles(dir).flatMap { file ->
    val text = psiManager.findFile(file)?.text ?: return@flatMap emptySequence()
    // Each name is matched at most once per file, at its first declaration. A name declared in
    // several files gives one entry per file.
    names.asSequence().mapNotNull { name ->
      Regex("(?m)^[^\\n]*?\\b(class|interface|object)\\s+${Regex.escape(name)}\\b").find(text)
        ?.let { ComposableDependency(name, file, declarationAt(text, it.range.first)) }
    }
  }.toList()
}

private fun kotlinFiles(dir: VirtualFile): Sequence<VirtualFile> = dir.children.asSequence().flatMap {
  when {
    // Skips hidden directories and directories named build.
    it.isDirectory -> if (it.name.startsWith(".") || it.name == "build") emptySequence() else kotlinFiles(it)
    it.extension == "kt" -> sequenceOf(it)
    else -> emptySequence()
  }
}

// The declaration ends at the first line break outside brackets or where its body's braces close.
private fun declarationAt(text: String, start: Int): String {
  // Counts bracket depth from the match start. For "data class A(val x: Int)\n", depth rises at (
  // and falls at ), and the newline at depth 0 ends the text. For "class B {", newlines inside the
  // braces are ignored until the closing } brings the depth back to 0.
  var depth = 0
  for (i in start until text.length) {
    when (text[i]) {
      '(', '{', '[' -> depth++
      ')', ']' -> depth--
      '}' -> if (--depth == 0) return text.substring(start, i + 1)
      '\n' -> if (depth <= 0) return text.substring(start, i)
    }
  }
  // With no end found, the rest of the text is used.
  return text.substring(start)
}

fun createPromptComposableDependenciesContext(dependencies: List<ComposableDependency>): Pair<String, List<VirtualFile>> {
  // No dependencies give an empty prompt and no files.
  if (dependencies.isEmpty()) return "" to emptyList()
  val prompt = dependencies.joinToString("\n\n", "The Composable(s) above use these declarations:\n\n") {
    "`${it.name}`, declared in ${it.file.name}:\n```\n${it.text}\n```"
  }
  // Files are deduplicated, keeping the order in which they were first seen.
  return prompt to dependencies.map { it.file }.distinct()
}

fun showErrorNotification(message: String, project: Project, actions: List<AnAction>) {
  val notification = Notification("Compose Preview Generation", message, NotificationType.ERROR)
  actions.forEach { notification.addAction(it) }
  notification.notify(project)
}

fun createRetryAction(retry: () -> Unit): AnAction = object : AnAction("Retry") {
  override fun actionPerformed(e: AnActionEvent) = retry()
}
