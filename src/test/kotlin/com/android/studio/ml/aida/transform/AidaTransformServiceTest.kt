/*
 * Tests AidaTransformService with a fake Model that emits the given TextContent pieces and a test
 * MetricsReporter that records each TransformEvent. The first test checks that code blocks whose
 * first line is a path comment become changed or new files, carrying the reply's citations and
 * metadata, and it checks the phase each request reports. The second test checks the cause
 * reported for each kind of failure.
 */
package com.android.studio.ml.aida.transform

import com.android.studio.ml.*
import com.android.studio.ml.TransformEvent.ErrorCause
import com.android.studio.ml.TransformEvent.Phase
import com.android.tools.idea.studiobot.*
import com.android.tools.idea.studiobot.Content.TextContent
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.util.TextRange
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AidaTransformServiceTest {
  private val events = mutableListOf<TransformEvent>()
  private val sml = SmlMetadata(7, "m")
  private val meta = mapOf("SML_METADATA" to sml)
  /**
   * The .aiexclude rule excludes secret.kt, which the runtime-exception case relies on.
   */
  private val project = TestHost.project("A.kt" to "fun a() = 1\n", "secret.kt" to "", ".aiexclude" to "secret.kt\n")
  /**
   * A custom transform on one file, with the caret at offset 0.
   */
  private fun request(name: String = "A.kt", query: String = "q") =
    TransformRequest.CustomTransform(query, listOf(FileContext(project.file(name), MimeType.KOTLIN, listOf(FileContext.CaretInfo(0)))))
  private fun service(reply: () -> List<TextContent>) = AidaTransformService(object : Model {
    // The reply runs inside the flow, so an exception thrown by it surfaces when the service
    // collects the flow.
    override fun generateContent(prompt: Prompt, config: GenerationConfig) = flow { reply().forEach { emit(it) } }
  })

  init {
    // JUnit makes a new instance for each test, so each test starts with an empty list and a fresh
    // reporter. tearDown removes the reporter again.
    MetricsReporter.testReporter = object : MetricsReporter {
      override fun logChatBotEvent(event: ChatBotEvent) = Unit
      override fun logTransformEvent(event: TransformEvent) { events += event }
    }
  }

  @AfterEach
  fun tearDown() { MetricsReporter.testReporter = null }

  @Test
  fun `a streamed reply's code blocks become files, requests report their phase`() = runBlocking {
    val cite = Citation.LocalFile("A.kt", TextRange(0, 3))
    val service = service {
      // The first block names A.kt by its full path, so it becomes a changed file. The second
      // block's path comment is split into "// B" and ".kt" across two pieces, and it becomes a
      // new file, B.kt, under the project folder. Citations and metadata arrive only with the
      // first piece, yet both files carry the citation.
      listOf(TextContent("Here:\n```kotlin\n// ${project.file("A.kt").path}\nfun a() = 2\n```\n```kotlin\n// B", listOf(cite), meta), TextContent(".kt\nclass B\n```"))
    }
    val result = service.transform(request(), project).getOrNull()
    assertEquals(TransformResult(listOf(ModifiedFile.ChangedFile(project.file("A.kt"), "fun a() = 2", listOf(cite)),
      ModifiedFile.NewFile("${project.basePath}/B.kt", "class B", listOf(cite))), meta), result)
    // The second recorded event is the success response.
    val success = events[1] as TransformEvent.SuccessResponse
    assertEquals(sml, success.smlMetadata)
    // One citation per file gives two LOCAL_FILE entries.
    assertEquals(List(2) { TransformEvent.CitationInfo.Type.LOCAL_FILE }, success.citations.map { it.type })

    // Repeating the same request counts as regeneration 1.
    assertEquals(1, service.transform(request(), project).getOrThrow().regenerationCount)
    service.transform(request(query = "other"), project)
    // A new query on the same file is reported as a refinement.
    assertEquals(listOf(Phase.INITIAL_TRANSFORM, Phase.REGENERATE, Phase.REFINE), events.filterIsInstance<TransformEvent.Request>().map { it.phase })
  }

  @Test
  fun `each failure is returned and reported with its cause`() = runBlocking {
    // A valid block naming B.kt, so that any failure here comes from the case set up around it.
    val code = "```kotlin\n// B.kt\nx\n```"
    // The cases, in order: a citation with the BLOCK action, a whitespace-only reply, text without
    // a code block, a backend status 503, and a request on the excluded file.
    val cases = listOf(
      Triple(service { listOf(TextContent(code, listOf(Citation.Web("u", TextRange(0, 1), CitationAction.BLOCK)))) }, request(), ErrorCause.CITATIONS_BLOCKED),
      Triple(service { listOf(TextContent("  ")) }, request(), ErrorCause.EMPTY_RESPONSE),
      Triple(service { listOf(TextContent("no code", metadata = meta)) }, request(), ErrorCause.INVALID_FORMAT),
      Triple(service { throw StatusRuntimeException(Status(503)) }, request(), ErrorCause.BACKEND_ERROR),
      Triple(service { listOf(TextContent(code)) }, request("secret.kt"), ErrorCause.RUNTIME_EXCEPTION),
    )
    for ((service, request, cause) in cases) {
      // transform returns a Result, so the failure comes back as its exception rather than being
      // thrown.
      val error = service.transform(request, project).exceptionOrNull()!!
      val event = events.last() as TransformEvent.ErrorResponse
      // The reported errorType is the class of the exception that was returned.
      assertEquals(listOf(cause, error.javaClass), listOf(event.errorCause, event.errorType))
      // The model metadata is still reported when the format is invalid.
      if (cause == ErrorCause.INVALID_FORMAT) assertEquals(sml, event.smlMetadata)
      if (cause == ErrorCause.BACKEND_ERROR) assertEquals(503, event.httpStatusCode)
    }
  }
}
