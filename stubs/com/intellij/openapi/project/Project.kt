// Stand-in for the host IDE (IntelliJ Platform): projects are folders.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

interface Project : ComponentManager {
  val name: String
  val basePath: String?
}

// Project settings (@State) are kept in the project's .idea folder.
private class ProjectImpl(dir: Path) :
  ComponentManagerImpl(ApplicationManager.getApplication().plugin.projectServices, dir.resolve(".idea")), Project {
  override val name = dir.fileName?.toString() ?: dir.toString()
  override val basePath = dir.toString()
  override fun toString() = "Project '$basePath'"
}

class ProjectManager {
  fun loadAndOpenProject(path: String): Project? {
    val dir = Paths.get(path).toAbsolutePath().normalize()
    // Only builds the project object; unlike IntelliJ, it opens no frame and does not add the
    // project to the open projects.
    return if (Files.isDirectory(dir)) ProjectImpl(dir) else null
  }

  companion object {
    @JvmStatic fun getInstance(): ProjectManager = service()
  }
}

object ProjectUtil {
  @JvmStatic fun guessProjectDir(project: Project): VirtualFile? = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
}

// Never indexing, the stand-in is always smart.
class DumbService {
  fun waitForSmartMode() = Unit

  companion object {
    @JvmStatic fun getInstance(project: Project): DumbService = project.service()
  }
}
