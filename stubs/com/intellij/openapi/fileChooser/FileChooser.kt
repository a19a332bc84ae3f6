// Stand-in for the host IDE (IntelliJ Platform): file chooser.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JFileChooser
import javax.swing.JFileChooser.APPROVE_OPTION

class FileChooserDescriptor

object FileChooserDescriptorFactory {
  @JvmStatic fun createSingleFileDescriptor() = FileChooserDescriptor()
}

object FileChooser {
  /**
   * Ignores descriptor and project and shows a plain Swing dialog, unlike IntelliJ's configured
   * chooser.
   */
  @JvmStatic fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?) =
    JFileChooser(toSelect?.toNioPath()?.toFile()).run {
      if (showOpenDialog(null) == APPROVE_OPTION) LocalFileSystem.findFileByNioFile(selectedFile.toPath()) else null
    }
}
