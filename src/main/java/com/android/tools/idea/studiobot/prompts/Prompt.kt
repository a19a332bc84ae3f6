/*
 * Describes a prompt as an ordered list of messages, each made of chunks, plus a builder interface
 * for assembling one. A message is a system, context, user or model message, and a context message
 * also lists its attached files. Every chunk records the files it was built from in filesUsed,
 * which PromptBuilderImpl checks before building. The nested builders collect chunks in call
 * order; only UserMessageBuilder adds binary blobs, and only ContextBuilder collects files.
 */
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.vfs.VirtualFile

data class Prompt(val messages: List<Message>) {
  sealed class Message {
    abstract val chunks: List<Chunk>
  }

  data class SystemMessage(override val chunks: List<Chunk>) : Message()
  data class ContextMessage(val files: List<ContextFile>, override val chunks: List<Chunk>) : Message()
  data class UserMessage(override val chunks: List<Chunk>) : Message()
  data class ModelMessage(override val chunks: List<Chunk>) : Message()

  /**
   * attachedByUser defaults to false.
   */
  data class ContextFile(val virtualFile: VirtualFile, val attachedByUser: Boolean = false)

  sealed class Chunk {
    abstract val filesUsed: Collection<VirtualFile>
  }

  data class TextChunk(val text: String, override val filesUsed: Collection<VirtualFile>) : Chunk()

  data class CodeChunk(
    val text: String,
    val language: MimeType?,
    override val filesUsed: Collection<VirtualFile>,
  ) : Chunk()

  /**
   * BlobChunk is a plain class, so two blobs are equal only if they are the same object. Its
   * filesUsed defaults to empty, and blob() never sets it.
   */
  class BlobChunk(
    val data: ByteArray,
    val mimeType: MimeType,
    val extraData: Map<String, Any?>?,
    override val filesUsed: Collection<VirtualFile> = emptyList(),
  ) : Chunk()
}

interface PromptBuilder {
  fun systemMessage(block: MessageBuilder.() -> Unit)

  fun context(block: ContextBuilder.() -> Unit)

  fun userMessage(block: UserMessageBuilder.() -> Unit)

  fun modelMessage(block: MessageBuilder.() -> Unit)

  fun build(): Prompt

  open class MessageBuilder {
    /**
     * Each call to text, code or blob appends one chunk, in call order.
     */
    val chunks = mutableListOf<Prompt.Chunk>()

    fun text(text: String, filesUsed: Collection<VirtualFile> = emptyList()) {
      chunks += Prompt.TextChunk(text, filesUsed)
    }

    /**
     * Unlike text, code has no default, so every code chunk must state the files it came from.
     */
    fun code(code: String, language: MimeType?, filesUsed: Collection<VirtualFile>) {
      chunks += Prompt.CodeChunk(code, language, filesUsed)
    }
  }

  class UserMessageBuilder : MessageBuilder() {
    fun blob(data: ByteArray, mimeType: MimeType, extraData: Map<String, Any?>? = null) {
      chunks += Prompt.BlobChunk(data, mimeType, extraData)
    }
  }

  class ContextBuilder : MessageBuilder() {
    val files = mutableListOf<Prompt.ContextFile>()

    /**
     * Repeated calls accumulate files, and duplicates are kept.
     */
    fun files(files: List<Prompt.ContextFile>) {
      this.files += files
    }
  }
}
