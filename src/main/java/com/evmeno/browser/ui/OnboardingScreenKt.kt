package com.evmeno.browser.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the onboarding screen.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$OnboardingScreenKt` {
    /**
     * Built once and held here, so every recomposition passes the same lambda object. The first
     * argument is the group key, distinct for each instance; false marks the lambda as untracked.
     */
    internal val `lambda$670068572`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            670068572,
            false,
            OnboardingLambda670068572,
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1795692387`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1795692387,
            false,
            OnboardingScreenKt2,
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1013171812`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1013171812,
            false,
            OnboardingLambda1013171812,
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1553315447`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1553315447,
            false,
            OnboardingScreenKt1,
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * These two have no RowScope receiver, so they are cast to the two-argument form of Composer
     * plus the Int change flags.
     */
    internal val `lambda$1942414565`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1942414565,
            false,
            OnboardingLambda1942414565,
        ) as Function2<Composer, Int, Unit>

    internal val `lambda$1259243100`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1259243100,
            false,
            OnboardingLambda1259243100,
        ) as Function2<Composer, Int, Unit>
}
