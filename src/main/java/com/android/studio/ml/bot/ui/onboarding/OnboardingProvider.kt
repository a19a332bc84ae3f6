/*
 * Marker type for onboarding providers, plus an object that provides none.
 */
package com.android.studio.ml.bot.ui.onboarding

interface OnboardingProvider

object NoOnboardingProvider : OnboardingProvider
