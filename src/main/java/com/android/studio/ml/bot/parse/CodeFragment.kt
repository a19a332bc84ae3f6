package com.android.studio.ml.bot.parse

/** Actions a parsed code block offers. */
enum class CodeBlockAction { MERGE_SUGGESTION_DOCS_ONLY }

enum class CodeFragmentType { IMPORTS, CODE }

data class CodeFragment(val type: CodeFragmentType, val text: String)

/** Splits code into its import lines and the rest; blank parts are left out. */
fun codeFragmentsOf(code: String): List<CodeFragment> {
  val (imports, rest) = code.lines().partition { it.trimStart().startsWith("import ") }
  return listOfNotNull(
    imports.joinToString("\n").takeIf { it.isNotBlank() }?.let { CodeFragment(CodeFragmentType.IMPORTS, it) },
    rest.joinToString("\n").trim().takeIf { it.isNotEmpty() }?.let { CodeFragment(CodeFragmentType.CODE, it) },
  )
}
