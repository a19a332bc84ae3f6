package com.android.studio.ml.bot.configuration

import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState

/** A past query of the query box, as stored in settings. */
class QueryHistoryEntry internal constructor(
  val query: String?,
  internal val references: List<QueryBoxState.InlineReference>,
  val timestamp: Long?,
) {
  fun isValid(): Boolean = query != null && timestamp != null
}
