// Stand-in for the host IDE (IntelliJ Platform): diff request.
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

class SimpleDiffRequest(val title: String, val content1: DiffContent, val content2: DiffContent, val title1: String, val title2: String)
