/*
 * StudioBot is an application service with open methods. It reports whether the active model
 * provider is usable and whether a project opted in to sharing context, and it creates an
 * AiExcludeService. AiExcludeService reads every .aiexclude file under the project folder on first
 * use. It turns each non-blank, non-`#` line into a regex relative to that file's folder, and it
 * excludes a path if any rule matches it.
 */
package com.android.tools.idea.studiobot

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

open class StudioBot {
  /**
   * The provider must be both enabled and in the Ready state.
   */
  open fun isAvailable(): Boolean =
    ModelProvider.activeModelProvider().let { it.isEnabled() && it.state == ModelProvider.State.Ready }

  open fun isContextAllowed(project: Project): Boolean =
    project.getService(StudioBotProjectSettings::class.java).projectContextSharing == ProjectContextSharing.OptedIn

  /**
   * Each call makes a new service, and each service reads the rules afresh on its first check.
   */
  open fun aiExcludeService(project: Project): AiExcludeService = AiExcludeService(project)

  companion object {
    fun getInstance(): StudioBot = service<StudioBot>()
  }
}

// Applies the .aiexclude files: gitignore-like patterns relative to each file's folder.
class AiExcludeService(project: Project) {
  /**
   * The rules are computed once per instance. A project with no base path, or a base path that is
   * not a directory, has no rules, so nothing is excluded.
   */
  private val rules: List<Pair<Path, Regex>> by lazy {
    val base = project.basePath?.let { Paths.get(it) }?.takeIf { Files.isDirectory(it) } ?: return@lazy emptyList()
    Files.walk(base).use { paths -> paths.filter { it.fileName?.toString() == ".aiexclude" }.toList() }.flatMap { file ->
      Files.readAllLines(file).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        .map { file.parent.toAbsolutePath().normalize() to patternRegex(it) }
    }
  }

  fun isFileExcluded(file: Path): Boolean {
    val path = file.toAbsolutePath().normalize()
    return rules.any { (dir, regex) ->
      path.startsWith(dir) && path != dir && regex.matches(dir.relativize(path).joinToString("/"))
    }
  }

  fun isFileExcluded(file: VirtualFile): Boolean = isFileExcluded(file.toNioPath())

  private fun patternRegex(pattern: String): Regex {
    val body = pattern.trimEnd('/')
    // A pattern with a slash is anchored; one without matches at any depth.
    val glob = GLOB.replace(body.removePrefix("/")) {
      when (it.value) {
        "**/" -> "(.*/)?"
        "**" -> ".*"
        "*" -> "[^/]*"
        "?" -> "[^/]"
        else -> Regex.escape(it.value)
      }
    }
    // A trailing slash requires something below the name, so "build/" matches a folder's contents
    // but not the folder path itself.
    return Regex((if ('/' in body) "" else "(.*/)?") + glob + if (pattern.endsWith("/")) "/.*" else "(/.*)?")
  }

  private companion object {
    val GLOB = Regex("\\*\\*/|\\*\\*|[*?]|[^\\w*?]")
  }
}
