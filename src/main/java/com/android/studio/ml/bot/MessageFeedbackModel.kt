/*
 * Holds the metadata of one bot message; instances come only from createInstance, since the
 * constructor is private.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.SmlMetadata

/** The user's feedback on one bot message. */
class MessageFeedbackModel private constructor(val metadata: SmlMetadata) {
  override fun toString(): String = "MessageFeedbackModel(metadata=$metadata)"

  companion object {
    fun createInstance(metadata: SmlMetadata): MessageFeedbackModel = MessageFeedbackModel(metadata)
  }
}
