// Stand-in for the model backend, a hosted service that can't be had here: computes each reply from the prompt it gets.
package modelserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger

class ModelServer private constructor(private val http: HttpServer) {
  private val requests = AtomicInteger()
  val requestCount: Int get() = requests.get()
  val port: Int get() = http.address.port
  val url: String get() = "http://localhost:$port"

  private fun handle(exchange: HttpExchange) = exchange.use {
    val n = requests.incrementAndGet()
    val pieces = try {
      val messages = mutableListOf<Pair<String, MutableList<List<String>>>>()
      val files = mutableListOf<Pair<String, String>>()
      for (line in exchange.requestBody.bufferedReader().readLines().filter { it.isNotEmpty() }) {
        val f = line.split('\t').let { listOf(it[0]) + it.drop(1).map { s -> String(Base64.getDecoder().decode(s)) } }
        when (f[0]) {
          "MSG" -> messages += f[1] to mutableListOf()
          "FILE" -> files += f[1] to f[2]
          else -> messages.last().second += f
        }
      }
      val user = messages.lastOrNull { it.first == "UserMessage" }?.second ?: error("the prompt has no user message")
      val query = user.filter { it[0] == "TEXT" }.joinToString("\n") { it[1] }
      val isTransform = messages.any { (role, items) -> role == "SystemMessage" && items.any { "Code transform" in it[1] } }
      files.map { (p, t) -> listOf("CITE", p, "0", "${t.length}", "CITE_DIRECT") } +
        (if (isTransform) transformReply(query, files) else chatReply(query, user.filter { it[0] == "CODE" }.map { it[1] to it[2] }, files))
          .map { listOf("TEXT", it) }
    } catch (e: Exception) {
      val body = "Bad request: ${e.message}".toByteArray()
      exchange.sendResponseHeaders(400, body.size.toLong())
      exchange.responseBody.write(body)
      return@use
    }
    exchange.sendResponseHeaders(200, 0)
    val out = exchange.responseBody.bufferedWriter()
    for (fields in listOf(listOf("META", "$n", "devmode-echo")) + pieces + listOf(listOf("END"))) {
      out.write((fields.take(1) + fields.drop(1).map { Base64.getEncoder().encodeToString(it.toByteArray()) }).joinToString("\t", postfix = "\n"))
      out.flush()
      if (fields[0] == "TEXT") Thread.sleep(20)
    }
  }

  private fun chatReply(query: String, code: List<Pair<String, String>>, files: List<Pair<String, String>>) = buildList {
    val docs = DOCS_QUESTION.find(query)?.groupValues?.get(1)
    val blocks = (code + FENCE.findAll(query).map { it.groupValues[1] to it.groupValues[2] })
      .ifEmpty { listOfNotNull(docs?.let { (if (it == "KDoc") "kotlin" else "java") to query.substringAfter(':').trim() }) }
      .map { (lang, text) -> lang to if (docs == null) text else withDocs(text) }
    val question = FENCE.replace(query, " ").replace(Regex("\\s+"), " ").trim()
    "You asked: \"$question\"\n\n".split(Regex("(?<= )")).chunked(5).forEach { add(it.joinToString("")) }
    add(
      if (files.isEmpty()) "No context files were shared with this request.\n\n"
      else "Context files I received: " + files.joinToString { (p, t) -> "`${File(p).name}` (${t.lines().size} lines)" } + ".\n\n"
    )
    if (blocks.isNotEmpty()) add("Here is the code of your message:\n\n")
    blocks.forEach { (lang, text) -> add("```$lang\n${text.trimEnd()}\n```") }
  }

  // Each function gets a doc comment made from its name, parameters and result type; old ones are dropped.
  private fun withDocs(code: String): String = DOC.replace(code, "").replace(FUNCTION) { m ->
    val (indent, kotlinName, kotlinParams, kotlinType, javaType, javaName, javaParams) = m.destructured
    val name = kotlinName.ifEmpty { javaName }
    val params = kotlinParams.ifEmpty { javaParams }.split(',').filter { it.isNotBlank() }
      .map { (if (':' in it) it.substringBefore(':') else it).trim().substringAfterLast(' ') }
    val type = kotlinType.ifEmpty { javaType }.takeUnless { it in setOf("", "Unit", "void") }
    val lines = listOf(name.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2").lowercase().replaceFirstChar { it.uppercase() } + ".") +
      listOf("").takeIf { params.isNotEmpty() || type != null }.orEmpty() +
      params.map { "@param $it the $it value." } + listOfNotNull(type?.let { "@return the resulting $it." })
    "$indent/**\n" + lines.joinToString("") { "$indent *${if (it.isEmpty()) "" else " $it"}\n" } + "$indent */\n" + m.value
  }

  // A preview query gets a <Name>Preview.kt file with a preview of each composable.
  private fun transformReply(query: String, files: List<Pair<String, String>>): List<String> {
    val target = query.substringAfter("following Composable(s):")
    val previews = Regex("@Composable\\s+(?:\\w+\\s+)*fun\\s+(\\w+)\\s*\\(((?:[^()]|\\([^()]*\\))*)\\)").findAll(target).map { m ->
      // Parameters split at commas outside of brackets; those with defaults are left out.
      val args = m.groupValues[2].split(Regex(",(?![^(<]*[)>])")).filter { it.isNotBlank() && '=' !in it }.joinToString { param ->
        val (name, type) = param.split(':', limit = 2).map { it.trim() } + ""
        "$name = " + when {
          type.endsWith("?") -> "null"
          "->" in type -> "{}"
          type == "String" -> "\"$name\""
          type == "Boolean" -> "true"
          type in NUMBERS -> "1" + NUMBERS[type]
          else -> "$type()"
        }
      }
      "@Preview\n@Composable\nfun ${m.groupValues[1]}Preview() {\n  ${m.groupValues[1]}($args)\n}\n"
    }.toList()
    if (previews.isEmpty()) return listOf("No @Composable function was found.")
    val (path, text) = files.firstOrNull() ?: ("${target.substringAfter("fun ").substringBefore('(').trim()}.kt" to "")
    val pkg = Regex("^package\\s+[\\w.]+", RegexOption.MULTILINE).find(text)?.value?.plus("\n\n").orEmpty()
    val imports = "import androidx.compose.runtime.Composable\nimport androidx.compose.ui.tooling.preview.Preview\n\n"
    return listOf("```kotlin\n// ${path.removeSuffix(".kt")}Preview.kt\n$pkg$imports${previews.joinToString("\n")}```")
  }

  companion object {
    private val FENCE = Regex("```([\\w+#.-]*)\\n(.*?)\\n?```", RegexOption.DOT_MATCHES_ALL)
    private val DOCS_QUESTION = Regex("^Add or improve (KDoc|JavaDoc) comment:")
    private val DOC = Regex("[ \\t]*/\\*\\*[\\s\\S]*?\\*/[ \\t]*\\n?")
    private val FUNCTION = Regex(
      "^([ \\t]*)(?:(?:[\\w@]+[ \\t]+)*fun[ \\t]+(?:<[^>]*>[ \\t]*)?(?:\\w+\\.)?(\\w+)\\(([^)]*)\\)(?:[ \\t]*:[ \\t]*([\\w.<>?]+))?|" +
        "(?:(?:public|protected|private|static|final)[ \\t]+)*(?!(?:return|else|new|class)\\b)([\\w.<>\\[\\]]+)[ \\t]+(\\w+)\\(([^)]*)\\)[ \\t]*\\{)",
      RegexOption.MULTILINE,
    )
    private val NUMBERS = mapOf("Int" to "", "Long" to "L", "Float" to "f", "Double" to ".0")

    fun start(): ModelServer {
      val server = ModelServer(HttpServer.create(InetSocketAddress("localhost", 0), 0))
      server.http.createContext("/generate", server::handle)
      server.http.start()
      return server
    }
  }
}
