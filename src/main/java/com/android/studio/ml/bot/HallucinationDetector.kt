/*
 * Builds a background task that pulls the import statements out of a response's code and logs
 * those the project can't resolve. An import counts as resolved if it starts with a fixed platform
 * prefix, names a package or a simple name declared in the project's Kotlin and Java sources, or
 * names a class the JVM can load. The task scans every source file under the project base path on
 * each run and only writes to the log.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readText

private val LOG = Logger.getInstance("#com.android.studio.ml.bot.HallucinationDetector")
/**
 * Captures the imported name, skipping "static" and keeping a trailing ".*", so "import static
 * a.B.c" gives "a.B.c".
 */
private val IMPORT = Regex("""^\s*import\s+(?:static\s+)?([\w.]+(?:\.\*)?)""", RegexOption.MULTILINE)
/**
 * Captures the simple declared name, skipping type parameters and a receiver, so "fun <T>
 * String.trimAll" gives "trimAll".
 */
private val DECLARATION = Regex("""\b(?:class|interface|object|fun|val|var|typealias|enum)\s+(?:<[^>]*>\s*)?(?:[\w.]+\.)?(\w+)""")
private val PACKAGE = Regex("""^\s*package\s+([\w.]+)""", RegexOption.MULTILINE)
/**
 * Imports under these prefixes count as resolved without being checked.
 */
private val HOST_PREFIXES = listOf("kotlin.", "kotlinx.", "java.", "javax.", "android.", "androidx.", "com.google.android.")

/** Checks the import lines of a response's code against what the project can resolve and logs the unresolved ones. */
fun hallucinationDetectorTask(
  project: Project,
  fragments: List<CodeFragment>,
  code: String,
  responseChunks: List<SmlConversation.ResponseChunk>,
): Task.Backgroundable = object : Task.Backgroundable(project, "Checking code references") {
  override fun run(indicator: ProgressIndicator) {
    // Uses the IMPORTS fragments when any exist; when joining them gives empty text, the whole
    // code is searched.
    val importText = fragments.filter { it.type == CodeFragmentType.IMPORTS }.joinToString("\n") { it.text }.ifEmpty { code }
    val imports = IMPORT.findAll(importText).map { it.groupValues[1] }.distinct().toList()
    if (imports.isEmpty()) return
    indicator.text = "Resolving ${imports.size} imports"
    val names = mutableSetOf<String>()
    val packages = mutableSetOf<String>()
    // With no base path, or one that isn't a directory, names and packages stay empty, so only the
    // prefixes and class loading can resolve an import.
    project.basePath?.let { Path.of(it) }?.takeIf { Files.isDirectory(it) }?.let { base ->
      Files.walk(base).use { paths ->
        paths.filter { it.isRegularFile() && (it.name.endsWith(".kt") || it.name.endsWith(".java")) }.forEach { file ->
          names += file.name.substringBeforeLast('.')
          // A file that can't be read still adds its file name but adds no declarations.
          runCatching { file.readText() }.getOrNull()?.let { text ->
            DECLARATION.findAll(text).forEach { names += it.groupValues[1] }
            // Only the first package line of each file is recorded.
            PACKAGE.find(text)?.let { packages += it.groupValues[1] }
          }
        }
      }
    }
    val unresolved = imports.filterNot { resolves(it, names, packages) }
    // The first chunk with a positive trace id names the trace; with none, the log shows "null".
    val traceId = responseChunks.firstOrNull { it.metadata.traceId > 0 }?.metadata?.traceId
    if (unresolved.isNotEmpty()) {
      LOG.warn("Response (trace $traceId) imports names the project can't resolve: ${unresolved.joinToString()}")
    } else {
      LOG.info("Response (trace $traceId): all ${imports.size} imports resolve")
    }
  }
}

private fun resolves(import: String, names: Set<String>, packages: Set<String>): Boolean {
  if (HOST_PREFIXES.any { import.startsWith(it) }) return true
  // A wildcard resolves only if the exact package is declared in the project, so
  // "com.example.ui.*" needs "package com.example.ui".
  if (import.endsWith(".*")) return import.removeSuffix(".*") in packages
  // Matched by simple name only, so a same-named declaration anywhere in the project counts.
  if (import.substringAfterLast('.') in names) return true
  // A class, or a member of a class, the JVM can load.
  val loader = Thread.currentThread().contextClassLoader ?: LOG::class.java.classLoader
  // Tries the whole name, then drops one segment at a time: "a.b.C.m" tries "a.b.C.m", "a.b.C" and
  // "a.b"; a name without a dot is never tried. forName with false loads the class without running
  // its static initializers.
  var name = import
  while ('.' in name) {
    if (runCatching { Class.forName(name, false, loader) }.isSuccess) return true
    name = name.substringBeforeLast('.')
  }
  return false
}
