// Stand-in for the host IDE (IntelliJ Platform): actions.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.instantiate
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap

enum class ActionUpdateThread { EDT, BGT }

class Presentation(var text: String? = null) {
  var isEnabledAndVisible = true
}

class DataKey<T>

object CommonDataKeys {
  @JvmField val PROJECT = DataKey<Project>()
  @JvmField val VIRTUAL_FILE = DataKey<VirtualFile>()
  @JvmField val PSI_FILE = DataKey<PsiFile>()
  @JvmField val EDITOR = DataKey<Editor>()
}

class AnActionEvent(val dataContext: (DataKey<*>) -> Any?, val project: Project?, val presentation: Presentation = Presentation()) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>) = (if (key === CommonDataKeys.PROJECT) project else dataContext(key)) as T?
}

abstract class AnAction(text: String?) {
  val templatePresentation = Presentation(text)

  open fun update(e: AnActionEvent) = Unit
  abstract fun actionPerformed(e: AnActionEvent)
  open fun getActionUpdateThread() = ActionUpdateThread.EDT
}

object ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()

  @JvmStatic fun getInstance() = this

  /**
   * Only actions declared in plugin.xml are found; IntelliJ also returns actions registered in
   * code through registerAction.
   */
  fun getAction(id: String): AnAction? {
    val bean = ApplicationManager.getApplication().plugin.actions[id] ?: return null
    return actions.getOrPut(id) { (instantiate(bean["class"]!!, null) as AnAction).apply { templatePresentation.text = bean["text"] ?: templatePresentation.text } }
  }
}
