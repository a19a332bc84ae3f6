/*
 * Sends three replies with code blocks and checks the IDE log for unresolved imports. The first is
 * Java, the second Kotlin with the detector flag off, and the third Kotlin with it on. Only the
 * last may log, so exactly one com.example import is expected.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.*
import com.android.studio.ml.bot.history.ConversationBuffer
import com.intellij.openapi.application.PathManager
import kotlin.io.path.readLines
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HallucinationDetectorTest {
  @Test
  fun `with the flag on a reply with Kotlin code gets its unresolved imports logged`() {
    val project = TestHost.project("src/app/Present.kt" to "package app\nclass Present")
    val bot = BotModelImpl(ConversationBuffer(16, emptyList()))
    for ((language, name) in listOf("java" to "Java", "kotlin" to "Off", "kotlin" to "Missing")) {
      StudioBotFlags.isHallucinationDetectorEnabled = name != "Off"
      // app.Present resolves to the project's class and kotlin.math.max to the standard library,
      // leaving com.example.$name as the only unresolvable import.
      val code = "import app.Present\nimport kotlin.math.max\nimport com.example.$name"
      runBlocking { bot.converseAndPersist("```$language\n$code\n```", project, null, ModelProvider.activeModelProvider()) }
    }
    StudioBotFlags.isHallucinationDetectorEnabled = false
    // Reads idea.log and keeps only the unresolved com.example imports, cut to the text after
    // "resolve: ".
    fun checks() = PathManager.getSystemDir().resolve("log/idea.log").readLines().filter { "can't resolve" in it && "com.example." in it }.map { it.substringAfter("resolve: ") }
    // The log line may appear after the reply is done, so this polls up to 200 times 50 ms, about
    // 10 seconds.
    repeat(200) { if (checks().isEmpty()) Thread.sleep(50) }
    assertEquals(listOf("com.example.Missing"), checks())
  }
}
