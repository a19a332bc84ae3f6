/*
 * Keeps the citations whose text range overlaps a given range, whatever the citation kind.
 */
package com.android.studio.ml.util

import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.util.TextRange

object CitationUtils {
  /** Citations whose range overlaps [range]. */
  fun getCitationsForRange(citations: List<Citation>, range: TextRange): List<Citation> = citations.filter {
    val r = when (it) {
      is Citation.Web -> it.range
      is Citation.RemoteRepository -> it.range
      is Citation.LocalFile -> it.range
    }
    // Ranges are half-open, so [0,3) and [3,5) do not overlap and are left out.
    r.startOffset < range.endOffset && range.startOffset < r.endOffset
  }
}
