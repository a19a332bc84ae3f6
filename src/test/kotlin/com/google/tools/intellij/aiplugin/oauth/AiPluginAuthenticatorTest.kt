/*
 * Tests the Authenticator service, which must be an AiPluginAuthenticator. Logging in gives an
 * Authorized state with the user's email, name, picture and a token, and records an onboarding
 * login. Logging out clears the state and token and starts a new onboarding session. When the
 * profile fetch fails, the user info keeps only the email.
 */
package com.google.tools.intellij.aiplugin.oauth

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.TestHost
import com.google.cloud.tools.intellij.oauth.OauthUserInfoFetcher
import com.google.tools.intellij.aiplugin.analytics.*
import com.intellij.openapi.components.service
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class AiPluginAuthenticatorTest {
  /**
   * Referring to TestHost initialises that object before the service lookup.
   */
  private val auth = TestHost.let { service<Authenticator>() }
  private val email = "${System.getProperty("user.name")}@localhost"
  private val state get() = auth.authenticationState.value

  @AfterEach
  fun tearDown() = runBlocking {
    OauthUserInfoFetcher.offline = false
    auth.logOut()
  }

  @Test
  fun `log in gives profile and token, log out clears them`() = runBlocking {
    assertInstanceOf(AiPluginAuthenticator::class.java, auth)
    assertEquals(AuthState.LoggedOut, state)
    val onboarding = service<AiPluginOnboardingSessionTracking>()

    auth.logIn(emptyList())

    val user = (state as AuthState.Authorized).userInfo
    assertEquals(email, user.email)
    // The name comes from the profile, so it differs from the raw email.
    assertNotEquals(email, user.name)
    assertNotNull(user.picture)
    assertTrue(auth.getOauthToken()!!.startsWith("token-"))
    assertNotNull(service<UsageTrackerService>().lastOnboardingLogin)

    val loggingOut = Instant.now()
    auth.logOut()
    assertEquals(AuthState.LoggedOut, state)
    assertNull(auth.getOauthToken())
    // The onboarding session restarts on logout, so its start is not before the logout time.
    assertFalse(onboarding.sessionStart.isBefore(loggingOut))
  }

  @Test
  fun `without the profile the user info holds the email alone`() = runBlocking {
    OauthUserInfoFetcher.offline = true
    auth.logIn(emptyList())
    assertEquals(AuthState.Authorized(Authenticator.UserInfo(email, null, null)), state)
  }
}
