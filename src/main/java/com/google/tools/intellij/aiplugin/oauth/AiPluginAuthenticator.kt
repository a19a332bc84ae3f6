/*
 * Connects the Authenticator interface to AiPluginLoginService and publishes the login state as a
 * StateFlow that starts as LoggedOut. Logging in runs the local-server login, caches the user
 * info, records the onboarding time and emits Authorized. The user info is fetched once and reused
 * until updateAuthState finds the session logged out and clears it. logOut changes neither the
 * flow nor the cache; only updateAuthState emits LoggedOut.
 */
package com.google.tools.intellij.aiplugin.oauth

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.Authenticator.UserInfo
import com.google.cloud.tools.intellij.oauth.OauthUserInfoFetcher
import com.google.common.base.Stopwatch
import com.google.tools.intellij.aiplugin.analytics.AiPluginOnboardingSessionTracking
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AiPluginAuthenticator : Authenticator {
  private val _authStateFlow: MutableStateFlow<AuthState> = MutableStateFlow(AuthState.LoggedOut)

  override val authenticationState: StateFlow<AuthState> = _authStateFlow.asStateFlow()

  /**
   * Volatile so a write from logIn or updateAuthState is seen by readers on other threads.
   */
  @Volatile private var googleUserInfo: UserInfo? = null

  override fun getOauthToken() = AiPluginLoginService.getInstance().loginCredentials?.accessToken

  override fun isLoggedIn(): Boolean {
    return AiPluginLoginService.getInstance().isLoggedIn
  }

  override suspend fun logIn(scopes: List<String>) {
    val onboardingStopwatch = Stopwatch.createStarted()
    AiPluginLoginService.getInstance().logInWithLocalServer()
    updateUserInfoWithProfilePicture()
    service<UsageTrackerService>().trackOnboardingLogin(onboardingStopwatch.elapsed())
    // Emitted after the cache is filled, so the userInfo getter finds it here; tryEmit on a
    // MutableStateFlow always succeeds.
    _authStateFlow.tryEmit(AuthState.Authorized(userInfo))
  }

  override suspend fun logOut() {
    if (isLoggedIn()) {
      AiPluginLoginService.getInstance().logOut()
      service<AiPluginOnboardingSessionTracking>().prepareForNewOnboarding()
    }
  }

  override fun shouldShowLogOutInStatusBar(): Boolean = true

  /**
   * Throws when there is neither cached info nor an email, so read it only while logged in.
   */
  private val userInfo: UserInfo
    get() = googleUserInfo ?: googleUserInfoByEmail() ?: error("User is logged in, but no info are available")

  internal fun updateAuthState() {
    if (isLoggedIn()) {
      updateUserInfoWithProfilePicture()
      _authStateFlow.tryEmit(AuthState.Authorized(userInfo))
    } else {
      // Clearing the cache makes the next login fetch a fresh profile, since the fetch is skipped
      // while this is set.
      googleUserInfo = null
      _authStateFlow.tryEmit(AuthState.LoggedOut)
    }
  }

  // Falls back to email-only info when the profile can't be fetched.
  private fun updateUserInfoWithProfilePicture() {
    if (googleUserInfo == null && isLoggedIn()) {
      googleUserInfo = runCatching {
        OauthUserInfoFetcher.getUserInfo(AiPluginLoginService.getInstance().createCredentials())
      }.getOrNull()
        ?.let { UserInfo(it.email, it.name, it.profilePicture) }
      ?: googleUserInfoByEmail()
    }
  }

  /**
   * When the email is null, the warning is logged and let turns the logger's Unit result into
   * null.
   */
  private fun googleUserInfoByEmail(): UserInfo? =
    AiPluginLoginService.getInstance().email
      ?.let { UserInfo(it, null, null) }
      ?: Logger.getInstance(AiPluginAuthenticator::class.java)
        .warn("The email address for the logged-in user is not available (null)")
      .let { null }
}
