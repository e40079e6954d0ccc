package com.evmeno.browser.web

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View

/** Helpers for the platform autofill service. */
object SystemCredentials {

    /** The settings screen that makes Hop the device's autofill service. */
    fun settingsIntent(packageName: String): Intent =
        Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
            .setData(Uri.parse("package:$packageName"))

    /** Autofill importance for a tab: private tabs and everything inside them are kept out of autofill. */
    fun autofillMode(isPrivate: Boolean): Int =
        if (isPrivate) {
            // Descendants are excluded too, so fields inside the page are never offered to
            // autofill.
            View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        } else {
            // Regular tabs take part in autofill.
            View.IMPORTANT_FOR_AUTOFILL_YES
        }
}
