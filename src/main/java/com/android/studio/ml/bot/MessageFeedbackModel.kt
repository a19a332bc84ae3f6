package com.android.studio.ml.bot

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.studio.ml.SmlMetadata

/** The user's feedback on one bot message. */
class MessageFeedbackModel private constructor(val metadata: SmlMetadata) {
  enum class Rating { NONE, POSITIVE, NEGATIVE }

  var rating: Rating by mutableStateOf(Rating.NONE)

  override fun toString(): String = "MessageFeedbackModel(metadata=$metadata, rating=$rating)"

  companion object {
    fun createInstance(metadata: SmlMetadata): MessageFeedbackModel = MessageFeedbackModel(metadata)
  }
}
