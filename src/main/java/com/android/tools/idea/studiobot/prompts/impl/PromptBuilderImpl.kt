/*
 * Builds a Prompt by appending one message per builder call, in call order. At build time it
 * checks every file used or attached against the project's exclusion rules.
 */
package com.android.tools.idea.studiobot.prompts.impl

import com.android.tools.idea.studiobot.AiExcludeException
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.intellij.openapi.project.Project

class PromptBuilderImpl(private val project: Project) : PromptBuilder {
  private val messages = mutableListOf<Prompt.Message>()

  override fun systemMessage(block: PromptBuilder.MessageBuilder.() -> Unit) {
    // toList copies the chunks, so the message does not share the builder's mutable list.
    messages += Prompt.SystemMessage(PromptBuilder.MessageBuilder().apply(block).chunks.toList())
  }

  override fun context(block: PromptBuilder.ContextBuilder.() -> Unit) {
    val builder = PromptBuilder.ContextBuilder().apply(block)
    messages += Prompt.ContextMessage(builder.files.toList(), builder.chunks.toList())
  }

  override fun userMessage(block: PromptBuilder.UserMessageBuilder.() -> Unit) {
    messages += Prompt.UserMessage(PromptBuilder.UserMessageBuilder().apply(block).chunks.toList())
  }

  override fun modelMessage(block: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.ModelMessage(PromptBuilder.MessageBuilder().apply(block).chunks.toList())
  }

  override fun build(): Prompt {
    // The files come from each chunk's filesUsed, plus the files of each context message.
    val files = messages.flatMap { message ->
      message.chunks.flatMap { it.filesUsed } + ((message as? Prompt.ContextMessage)?.files?.map { it.virtualFile } ?: emptyList())
    }
    val excluder = StudioBot.getInstance().aiExcludeService(project)
    // distinct means each excluded file is reported only once.
    val excluded = files.distinct().filter { excluder.isFileExcluded(it) }
    // If any file is excluded, no Prompt is returned at all.
    if (excluded.isNotEmpty()) throw AiExcludeException(excluded)
    return Prompt(messages.toList())
  }
}
