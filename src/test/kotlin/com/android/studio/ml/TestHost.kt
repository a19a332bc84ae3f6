package com.android.studio.ml

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import modelserver.ModelServer

/** One stand-in host per test JVM: temp IDE dirs, the model-server stand-in, and projects made in temp folders. */
object TestHost {
  val home: Path = Files.createTempDirectory("standin-ide")
  val server: ModelServer

  init {
    System.setProperty("idea.system.path", home.resolve("system").toString())
    System.setProperty("idea.config.path", home.resolve("config").toString())
    System.setProperty("idea.is.unit.test", "true")
    server = ModelServer.start()
    System.setProperty("studiobot.devmode.endpoint", server.url)
  }

  fun project(vararg files: Pair<String, String>): Project {
    val dir = Files.createTempDirectory(home, "project")
    for ((path, text) in files) dir.resolve(path).also { Files.createDirectories(it.parent) }.toFile().writeText(text)
    return ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
  }
}

/** The project's file at [path], relative to its folder. */
fun Project.file(path: String): VirtualFile = LocalFileSystem.getInstance().findFileByPath("$basePath/$path")!!
