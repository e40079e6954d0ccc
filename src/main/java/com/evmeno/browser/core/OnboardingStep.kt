package com.evmeno.browser.core

/** The onboarding's steps in the order they show. */
enum class OnboardingStep {
    WELCOME,
    LAYOUT,
    IMPORT,
    DEFAULT_BROWSER,
    FINISH,
    ;

    /** The step before this one; null before the first. */
    fun back(): OnboardingStep? = entries.getOrNull(ordinal - 1)

    /** The step after this one; null after the last, which ends the onboarding. */
    fun advance(): OnboardingStep? = entries.getOrNull(ordinal + 1)
}
