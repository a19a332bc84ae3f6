/*
 * Holds the current sign-in credential. logInWithLocalServer fills it from a local-server sign-in
 * run on the IO dispatcher, and logOut clears it and then notifies the authenticator. isLoggedIn
 * and email are both derived from the credential.
 */
package com.google.tools.intellij.aiplugin.oauth

import com.android.studio.ml.Authenticator
import com.google.cloud.tools.intellij.oauth.Credential
import com.google.cloud.tools.intellij.oauth.LocalServerSignIn
import com.intellij.openapi.components.service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keeps the login state; each change is handed to the registered AiPluginAuthenticator. */
class AiPluginLoginService {
  @Volatile var loginCredentials: Credential? = null
    private set

  val isLoggedIn: Boolean get() = loginCredentials != null

  val email: String? get() = loginCredentials?.email

  suspend fun logInWithLocalServer() {
    loginCredentials = withContext(Dispatchers.IO) { LocalServerSignIn.signIn() }
  }

  fun logOut() {
    loginCredentials = null
    loginStateChanged()
  }

  /**
   * Throws IllegalStateException when no one is logged in.
   */
  fun createCredentials(): Credential = loginCredentials ?: error("Not logged in")

  /**
   * If the registered Authenticator is of another type, nothing is notified.
   */
  private fun loginStateChanged() = (service<Authenticator>() as? AiPluginAuthenticator)?.updateAuthState()

  companion object {
    fun getInstance() = service<AiPluginLoginService>()
  }
}
