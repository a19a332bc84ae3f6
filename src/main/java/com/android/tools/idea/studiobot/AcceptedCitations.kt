/*
 * Serializable value pairing a text with its list of citations.
 */
package com.android.tools.idea.studiobot

import java.io.Serializable

internal data class AcceptedCitations(val text: String, val citations: List<Citation>) :
  Serializable
