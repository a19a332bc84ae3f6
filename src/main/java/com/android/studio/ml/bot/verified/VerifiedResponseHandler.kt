package com.android.studio.ml.bot.verified

/** Supplies a curated answer for a query, or null. */
interface VerifiedResponseHandler {
  suspend fun getReply(query: String): String?
}
