// Stand-in for the Kotlin PSI: a Kotlin file whose functions a small scanner finds.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFileImpl

class KtFile(project: Project, virtualFile: VirtualFile) : PsiFileImpl(project, virtualFile) {
  // All functions in source order, nested ones included.
  val functions: List<KtNamedFunction>
    get() = scan(text)

  fun findFunctionAt(offset: Int): KtNamedFunction? = functions.lastOrNull { offset in it.start..it.end }

  private fun scan(s: String): List<KtNamedFunction> {
    val m = mask(s)
    return FUN.findAll(m).map { r ->
      val open = r.range.last
      val paramsEnd = close(m, open)
      var i = paramsEnd
      while (i < m.length && m[i] != '{' && m[i] != '=' && m[i] != '\n') i++
      val end = when {
        i >= m.length || m[i] == '\n' -> i
        m[i] == '{' -> close(m, i)
        else -> {
          var j = i + 1
          var d = 0
          while (j < m.length && m[j].isWhitespace()) j++
          while (j < m.length && !(d == 0 && m[j] == '\n') && d >= 0) d += depth(m[j++])
          if (d < 0) j - 1 else j
        }
      }
      val st = r.range.first
      val text = s.substring(st, end).trimEnd()
      KtNamedFunction(
        this, text, st, st + text.length,
        ANNOTATION.findAll(r.groupValues[1]).map { KtAnnotationEntry(it.groupValues[1].substringAfterLast('.')) }.toList(),
        params(m, open + 1, paramsEnd - 1),
      )
    }.toList()
  }

  private fun params(m: String, from: Int, to: Int): List<KtParameter> {
    val out = mutableListOf<KtParameter>()
    var d = 0
    var st = from
    for (i in from..to) {
      if (i < to && !(m[i] == ',' && d == 0)) {
        d += depth(m[i]) + when { m[i] == '<' -> 1; m[i] == '>' && m[i - 1] != '-' -> -1; else -> 0 }
        continue
      }
      PARAM.find(STRIP.replace(m.substring(st, i), " "))?.let {
        out += KtParameter(KtTypeReference(it.groupValues[2].trim().replace(Regex("\\s+"), " ")))
      }
      st = i + 1
    }
    return out
  }

  private companion object {
    val FUN = Regex("""((?:@[\w.:]+(?:\([^()]*\))?\s*|\b(?:private|public|internal|protected|inline|suspend|override|open|abstract|operator|tailrec)\s+)*)\bfun\s+(?:<.*?>\s*)?(?:[\w.<>?]+\.)?(\w+)\s*\(""")
    val ANNOTATION = Regex("""@(?:\w+:)?([\w.]+)""")
    val STRIP = Regex("""@[\w.:]+(?:\([^()]*\))?|\b(?:vararg|val|var|crossinline|noinline)\b""")
    val PARAM = Regex("""(\w+)\s*:\s*([^=]+)""")

    fun depth(c: Char) = when (c) {
      '(', '{', '[' -> 1
      ')', '}', ']' -> -1
      else -> 0
    }

    fun close(m: String, open: Int): Int {
      var d = 0
      for (i in open until m.length) {
        d += depth(m[i])
        if (d == 0) return i + 1
      }
      return m.length
    }

    // Blanks comments and literals, keeping offsets.
    fun mask(s: String): String {
      val b = StringBuilder(s)
      var i = 0
      while (i < s.length) {
        val end = when {
          s.startsWith("//", i) -> s.indexOf('\n', i).let { if (it < 0) s.length else it }
          s.startsWith("/*", i) -> s.indexOf("*/", i + 2).let { if (it < 0) s.length else it + 2 }
          s.startsWith("\"\"\"", i) -> s.indexOf("\"\"\"", i + 3).let { if (it < 0) s.length else it + 3 }
          s[i] == '"' || s[i] == '\'' -> {
            var j = i + 1
            while (j < s.length && s[j] != s[i] && s[j] != '\n') j += if (s[j] == '\\') 2 else 1
            minOf(j + 1, s.length)
          }
          else -> { i++; continue }
        }
        for (k in i until end) if (b[k] != '\n') b[k] = ' '
        i = end
      }
      return b.toString()
    }
  }
}

/**
 * Unlike Kotlin's KtNamedFunction, this is no PSI element, so it has no parent or children to
 * walk.
 */
class KtNamedFunction internal constructor(
  val containingFile: KtFile,
  val text: String,
  internal val start: Int,
  internal val end: Int,
  val annotationEntries: List<KtAnnotationEntry>,
  val valueParameters: List<KtParameter>,
)

/**
 * A plain String without its qualifier here, where the Kotlin PSI's shortName is a nullable Name.
 */
class KtAnnotationEntry(val shortName: String)

class KtParameter(val typeReference: KtTypeReference?)

class KtTypeReference(val text: String)
