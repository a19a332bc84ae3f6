// Stand-in for the host IDE (IntelliJ Platform): PSI files.
package com.intellij.psi

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import org.jetbrains.kotlin.psi.KtFile

interface PsiFile {
  val project: Project
  val virtualFile: VirtualFile
  val text: String
  fun getIcon(flags: Int): Icon?
}

// Text from the open document, else from disk.
open class PsiFileImpl(override val project: Project, override val virtualFile: VirtualFile) : PsiFile {
  override val text get() = FileDocumentManager.getInstance().getCachedDocument(virtualFile)?.text ?: VfsUtilCore.loadText(virtualFile)
  /**
   * Paints a square tinted from the extension's hash and ignores flags; IntelliJ returns the file
   * type's icon.
   */
  override fun getIcon(flags: Int): Icon = object : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = Color.getHSBColor((virtualFile.extension.hashCode() and 255) / 255f, 0.6f, 0.85f)
      g.fillRect(x + 2, y + 2, 12, 12)
    }
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }
  override fun toString() = "PsiFile:${virtualFile.name}"
}

class PsiManager(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? = when {
    file.isDirectory || !file.isValid -> null
    file.extension == "kt" -> KtFile(project, file)
    else -> PsiFileImpl(project, file)
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiManager = project.service()
  }
}

/**
 * Holds the element directly; IntelliJ's pointer yields null once the element is invalid.
 */
class SmartPsiElementPointer<E : PsiFile> internal constructor(val element: E) {
  val project get() = element.project
  val virtualFile get() = element.virtualFile.takeIf { it.isValid }
}

object SmartPointerManager {
  @JvmStatic fun <E : PsiFile> createPointer(element: E) = SmartPsiElementPointer(element)
}
