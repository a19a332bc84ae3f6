package com.android.studio.ml.aida

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlConversation.ResponseChunk
import com.android.studio.ml.bot.parse.CodeBlockAction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// A text chunk that is only a doc comment becomes a code chunk merged as docs.
fun docstringToCodeBlock(chunks: Flow<ResponseChunk>): Flow<ResponseChunk> = chunks.map {
  val text = (it as? SmlConversation.TextChunk)?.takeUnless { c -> c.verified }?.text?.trim()
  if (text != null && text.startsWith("/**") && text.endsWith("*/")) {
    SmlConversation.CodeChunk(text, it.metadata, null, listOf(CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY))
  } else {
    it
  }
}
