/*
 * Two small holders of onboarding state: one keeps the duration of the last onboarding login and
 * logs it in milliseconds, the other remembers when the current onboarding session began.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.intellij.openapi.diagnostic.Logger
import java.time.Duration
import java.time.Instant

class UsageTrackerService {
  @Volatile var lastOnboardingLogin: Duration? = null
    private set

  fun trackOnboardingLogin(elapsed: Duration) {
    lastOnboardingLogin = elapsed
    Logger.getInstance(UsageTrackerService::class.java).info("Onboarding login took ${elapsed.toMillis()} ms")
  }
}

/** The onboarding session in progress; a log out starts a new one. */
class AiPluginOnboardingSessionTracking {
  /**
   * Set when the object is made and reset by prepareForNewOnboarding. Being volatile, it gives
   * other threads the latest value.
   */
  @Volatile var sessionStart: Instant = Instant.now()
    private set

  fun prepareForNewOnboarding() {
    sessionStart = Instant.now()
  }
}
