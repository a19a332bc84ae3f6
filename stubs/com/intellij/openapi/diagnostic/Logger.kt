// Stand-in for the host IDE (IntelliJ Platform): logging to stderr and <system dir>/log/idea.log.
package com.intellij.openapi.diagnostic

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.time.LocalDateTime

class Logger(private val category: String) {
  fun debug(message: String?) = log("DEBUG", message, null)
  fun info(message: String?) = log("INFO", message, null)
  fun warn(message: String?, t: Throwable? = null) = log("WARN", message, t)
  fun error(message: String?, t: Throwable? = null) = log("ERROR", message, t)

  private fun log(level: String, message: String?, t: Throwable?) {
    val line = "${LocalDateTime.now()} $level [$category] $message" + (t?.let { "\n" + it.stackTraceToString() } ?: "")
    // DEBUG lines still go to idea.log; IntelliJ drops debug output unless debug is enabled for
    // the category.
    if (level != "DEBUG") System.err.println(line)
    val f = PathManager.getSystemDir().resolve("log/idea.log")
    synchronized(Logger) { runCatching { Files.createDirectories(f.parent); Files.writeString(f, line + "\n", CREATE, APPEND) } }
  }

  companion object {
    @JvmStatic fun getInstance(cls: Class<*>) = Logger(cls.name)
    @JvmStatic fun getInstance(category: String) = Logger(category)
  }
}

fun <T : Any> T.thisLogger() = Logger.getInstance(javaClass)

interface ControlFlowException
