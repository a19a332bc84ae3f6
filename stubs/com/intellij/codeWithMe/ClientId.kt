// Stand-in for the host IDE (IntelliJ Platform): client id.
package com.intellij.codeWithMe

class ClientId(val value: String) {
  override fun toString() = value

  companion object {
    @JvmStatic val currentOrNull: ClientId? = ClientId("Host")
  }
}
