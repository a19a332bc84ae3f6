/*
 * Sets up a development-mode model provider whose model sends each prompt to a configurable HTTP
 * server and turns the streamed reply into content. DevModeModel encodes the prompt as
 * tab-separated lines of base64 fields and POSTs them to the server's /generate path. It then
 * reads the reply line by line on the IO dispatcher. Metadata and citations collect until a TEXT
 * line emits them with its markdown. Every failure surfaces as a StatusRuntimeException that
 * carries an HTTP-style code and a message naming the server URL.
 */
package com.android.studio.ml.devmode

import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformService
import com.android.studio.ml.aida.transform.AidaTransformService
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtilCore
import java.io.IOException
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

// Its model streams replies from the model server at `studiobot.devmode.endpoint`.
class DevModeModelProvider : ModelProvider {
  override val id = "com.android.studio.ml.DevModeModel"
  /**
   * The endpoint is a lambda, so the system property is read per request rather than once.
   */
  override val model: Model = DevModeModel { System.getProperty("studiobot.devmode.endpoint", "http://localhost:8765") }
  override val completionModel = object : CompletionModel {}
  override val transformService: TransformService = AidaTransformService(model)
  override val errorHandler = object : ErrorHandler {
    override fun convertExceptionToModelError(e: Throwable) =
      if (e is CancellationException) null else ModelError(e.message ?: e.toString())
  }
  override val state = ModelProvider.State.Ready

  override fun isEnabled() = true

  override fun isGeoLocked() = false
}

// One line per item: KIND, then tab-separated base64 fields. Sends MSG role, FILE path text, TEXT text,
// CODE language code, BLOB mimeType; reads META traceId modelId, CITE path start end action, TEXT markdown, END.
class DevModeModel(private val endpoint: () -> String) : Model {
  /**
   * Only the connect step has a 5-second timeout; no request timeout is set here.
   */
  private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build()

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> {
    // The URL is read when generateContent is called, not when the flow is collected.
    val url = endpoint()
    // flowOn(Dispatchers.IO) below moves the blocking send and the line reading off the
    // collector's dispatcher.
    return flow {
      val request = HttpRequest.newBuilder(URI("$url/generate")).POST(HttpRequest.BodyPublishers.ofString(encode(prompt))).build()
      val response = try {
        client.send(request, HttpResponse.BodyHandlers.ofLines())
      } catch (e: IOException) {
        // A failure to send or to connect is reported with code 503.
        throw failure(url, 503, "can't be reached", e)
      }
      val code = response.statusCode()
      // A non-200 reply keeps its status code. The reply's lines, joined by spaces, become the
      // cause message, so the server's own text shows up as the reason.
      if (code != 200) throw failure(url, code, "answered HTTP $code", IOException(response.body().toList().joinToString(" ")))
      var metadata = emptyMap<String, Any>()
      val citations = mutableListOf<Citation>()
      response.body().use { lines ->
        for (line in lines.iterator()) {
          // The first field, the kind, stays raw; the others are base64-decoded. For example,
          // "TEXT\taGk=" becomes ["TEXT", "hi"].
          val f = line.split('\t').let { listOf(it[0]) + it.drop(1).map { s -> String(Base64.getDecoder().decode(s)) } }
          when (f[0]) {
            "META" -> metadata = mapOf("SML_METADATA" to SmlMetadata(f[1].toLong(), f[2]))
            "CITE" -> citations += Citation.LocalFile(f[1], TextRange(f[2].toInt(), f[3].toInt()), CitationAction.valueOf(f[4]))
            "TEXT" -> emit(Content.TextContent(f[1], citations.toList(), metadata)).also { citations.clear() }
            "END" -> return@flow
            else -> throw IOException("unknown line kind ${f[0]}")
          }
        }
      }
      // A stream that ends without END, an unknown kind, bad base64 or a missing field all reach
      // the catch below and become code 502. A StatusRuntimeException, such as the 503 or the
      // non-200 case, passes through unchanged.
      throw IOException("the reply ended before END")
    }.catch { e ->
      throw if (e is StatusRuntimeException) e else failure(url, 502, "sent a reply that can't be read", e)
    }.flowOn(Dispatchers.IO)
  }

  private fun failure(url: String, code: Int, what: String, e: Throwable): StatusRuntimeException {
    // The reason is the first non-null message along the cause chain. Without one, a
    // ConnectException reads as a refused connection, and anything else gives its class name.
    val reason = generateSequence(e) { it.cause }.firstNotNullOfOrNull { it.message }
      ?: if (e is ConnectException) "the connection was refused" else e.javaClass.simpleName
    return StatusRuntimeException(Status(code, "The model server at $url $what: $reason"), e)
  }

  private fun encode(prompt: Prompt): String = buildString {
    // Every field is base64-encoded, so tabs and newlines inside text cannot break the
    // one-line-per-item format.
    fun line(kind: String, vararg fields: String) =
      appendLine((listOf(kind) + fields.map { Base64.getEncoder().encodeToString(it.toByteArray()) }).joinToString("\t"))
    for (message in prompt.messages) {
      // The role sent is the message's class simple name.
      line("MSG", message.javaClass.simpleName)
      (message as? Prompt.ContextMessage)?.files?.forEach { line("FILE", it.virtualFile.path, VfsUtilCore.loadText(it.virtualFile)) }
      // Context files go first, with their full text, then the message's chunks in order.
      for (chunk in message.chunks) {
        // A code chunk without a language sends an empty language field, and a blob sends only its
        // mime type.
        when (chunk) {
          is Prompt.TextChunk -> line("TEXT", chunk.text)
          is Prompt.CodeChunk -> line("CODE", chunk.language?.markdownLanguageName() ?: "", chunk.text)
          is Prompt.BlobChunk -> line("BLOB", chunk.mimeType.mimeType)
        }
      }
    }
  }
}
