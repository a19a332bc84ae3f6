// Stand-in for the sign-in plug-in: loopback sign-in; the stand-in completes the browser's round trip itself.
package com.google.cloud.tools.intellij.oauth

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets.UTF_8

object LocalServerSignIn {
  fun signIn(): Credential {
    val email = "${System.getProperty("user.name")}@localhost"
    val state = UUID.randomUUID().toString()
    val callback = CompletableFuture<Map<String, String>>()
    val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    server.createContext("/callback") { ex ->
      val query = ex.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }.filter { it.size == 2 }
        .associate { (k, v) -> k to URLDecoder.decode(v, UTF_8) }
      val ok = query["state"] == state && !query["code"].isNullOrEmpty()
      val body = (if (ok) "Signed in." else "Sign-in failed.").toByteArray()
      ex.sendResponseHeaders(if (ok) 200 else 400, body.size.toLong())
      ex.responseBody.use { it.write(body) }
      if (ok) callback.complete(query)
    }
    server.start()
    try {
      val code = UUID.randomUUID().toString()
      val url = "http://localhost:${server.address.port}/callback?state=$state&code=$code&email=${URLEncoder.encode(email, UTF_8)}"
      val status = (URI(url).toURL().openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }
      if (status != 200) throw IOException("Sign-in failed: HTTP $status")
      val query = callback.get(10, TimeUnit.SECONDS)
      val token = MessageDigest.getInstance("SHA-256").digest(query.getValue("code").toByteArray())
        .joinToString("") { "%02x".format(it) }
      return Credential("token-$token", query["email"])
    } finally {
      server.stop(0)
    }
  }
}
