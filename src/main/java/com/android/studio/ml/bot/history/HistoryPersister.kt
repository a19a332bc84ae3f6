/*
 * Loads a history file once with the given deserializer and, once launched, rewrites it with the
 * serializer each time the in-memory history changes. Each write goes to a temporary file beside
 * the target and is then moved into place.
 */
package com.android.studio.ml.bot.history

import com.intellij.openapi.diagnostic.Logger
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.launch

/** Reads a history file once and rewrites it whenever the in-memory history changes. */
class HistoryPersister<T>(
  private val historyStore: Path,
  private val historyName: String,
  private val serializer: (List<T>, BufferedOutputStream) -> Unit,
  private val deserializer: (BufferedInputStream) -> List<T>,
) {
  private val logger = Logger.getInstance(HistoryPersister::class.java)

  fun readPersistedState(): List<T> {
    // A missing file gives an empty history; any read or parse error is logged and also gives an
    // empty history.
    if (!Files.exists(historyStore)) return emptyList()
    return try {
      BufferedInputStream(Files.newInputStream(historyStore)).use(deserializer)
    } catch (e: Exception) {
      logger.warn("Cannot read $historyName history from $historyStore", e)
      emptyList()
    }
  }

  fun launchPersister(scope: CoroutineScope, state: StateFlow<List<T>>): Job {
    // The state as read needs no rewrite; every later value is written.
    val initial = state.value
    // dropWhile compares by identity, so only the list present at launch is skipped; after the
    // first different value, every later value is written, even one equal to the first.
    return scope.launch { state.dropWhile { it === initial }.collect { write(it) } }
  }

  private fun write(entries: List<T>) {
    val target = historyStore.toAbsolutePath()
    try {
      Files.createDirectories(target.parent)
      // The temporary file sits in the target's directory so the move can be atomic.
      val temp = Files.createTempFile(target.parent, target.fileName.toString(), ".tmp")
      try {
        BufferedOutputStream(Files.newOutputStream(temp)).use { serializer(entries, it) }
        // The target is replaced in one step, so readers never see a half-written file; a
        // filesystem that can't move atomically throws, and that is logged.
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
      } finally {
        // After a successful move the temporary file is already gone; after a failure this removes
        // it.
        Files.deleteIfExists(temp)
      }
    } catch (e: Exception) {
      // Errors are logged, not thrown, so the persister keeps collecting later changes.
      logger.warn("Cannot write $historyName history to $target", e)
    }
  }
}
