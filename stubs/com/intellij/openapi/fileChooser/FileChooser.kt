// Stand-in for the host IDE (IntelliJ Platform): file chooser.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JFileChooser
import javax.swing.JFileChooser.*

class FileChooserDescriptor(val chooseFiles: Boolean, val chooseFolders: Boolean)

object FileChooserDescriptorFactory {
  @JvmStatic fun createSingleFileDescriptor() = FileChooserDescriptor(true, false)
}

object FileChooser {
  @JvmStatic fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?) =
    JFileChooser(toSelect?.toNioPath()?.toFile()).run {
      fileSelectionMode = if (!descriptor.chooseFolders) FILES_ONLY else if (descriptor.chooseFiles) FILES_AND_DIRECTORIES else DIRECTORIES_ONLY
      if (showOpenDialog(null) == APPROVE_OPTION) LocalFileSystem.findFileByNioFile(selectedFile.toPath()) else null
    }
}
