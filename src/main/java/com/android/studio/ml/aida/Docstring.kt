package com.android.studio.ml.aida

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlConversation.ResponseChunk
import com.android.studio.ml.bot.parse.CodeBlockAction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Text that opens a reply and is only a doc comment becomes one code chunk merged as docs; the text may come in pieces.
fun docstringToCodeBlock(chunks: Flow<ResponseChunk>): Flow<ResponseChunk> = flow {
  val held = mutableListOf<SmlConversation.TextChunk>()
  var opening = true
  chunks.collect {
    val piece = (it as? SmlConversation.TextChunk)?.takeUnless { c -> c.verified }
    if (piece == null || !opening) {
      if (it !is SmlConversation.TextChunk) { held.forEach { c -> emit(c) }; held.clear(); opening = false }
      return@collect emit(it)
    }
    held += piece
    val text = held.joinToString("") { c -> c.text }.trim()
    if ((text.startsWith("/**") || "/**".startsWith(text)) && "*/" !in text) return@collect
    if (text.startsWith("/**") && text.indexOf("*/") == text.length - 2) {
      emit(SmlConversation.CodeChunk(text, held[0].metadata, null, listOf(CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY)))
    } else {
      held.forEach { c -> emit(c) }
    }
    held.clear()
    opening = false
  }
  held.forEach { emit(it) }
}
