// Stand-in for the host IDE (IntelliJ Platform): project content.
package com.intellij.openapi.roots

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths

class ProjectFileIndex(private val project: Project) {
  /**
   * Counts everything under basePath, even excluded folders, which IntelliJ leaves out.
   */
  fun isInProject(file: VirtualFile): Boolean = project.basePath?.let { file.toNioPath().startsWith(Paths.get(it)) } == true

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectFileIndex = project.service()
  }
}
