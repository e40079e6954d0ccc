package com.evmeno.browser.core

/** When the onboarding shows: once on the first run, and again on request. */
class Onboarding(
    private val isSeen: () -> Boolean,
    private val markSeen: () -> Unit,
) {
    /** The first step on the first run, which marks onboarding as seen; null after that. */
    fun firstRun(): OnboardingStep? {
        if (isSeen()) return null
        markSeen()
        return OnboardingStep.WELCOME
    }

    fun reopen(): OnboardingStep = OnboardingStep.WELCOME
}
