package com.evmeno.browser.core

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Builds the feedback email. The message app is launched through a `mailto:` URI
 * carrying everything pre-filled.
 */
object FeedbackMail {

    const val ADDRESS = "feedback@mail.example"

    fun subject(version: String): String = "Hop $version"

    /**
     * Seeded with which app version and which Android release the report comes from.
     */
    fun body(version: String, osRelease: String, sdk: Int): String = buildString {
        append("Hop ").append(version).append('\n')
        append("Android ").append(osRelease).append(" (API ").append(sdk).append(")\n")
        // For version "1.2", release "14" and sdk 34 the body is "Hop 1.2\nAndroid 14 (API
        // 34)\n\n".
        append('\n')
    }

    fun mailto(version: String, osRelease: String, sdk: Int): String {
        // Subject and body are encoded separately, so a '&' or '=' inside them stays data and
        // can't split the query.
        val subject = encode(subject(version))
        val body = encode(body(version, osRelease, sdk))
        return "mailto:$ADDRESS?subject=$subject&body=$body"
    }

    // `+` encodes spaces in a query, but mail clients read it as a literal plus.
    // Every space is converted to %20 instead.
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")
}
