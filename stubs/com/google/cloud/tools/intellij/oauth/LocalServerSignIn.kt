// Stand-in for the sign-in plug-in: signing in gives a fresh token for the local user.
package com.google.cloud.tools.intellij.oauth

import java.util.UUID

object LocalServerSignIn {
  fun signIn() = Credential("token-${UUID.randomUUID()}", "${System.getProperty("user.name")}@localhost")
}
