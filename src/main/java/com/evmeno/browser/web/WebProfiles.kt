/*
 * Binds WebViews either to the shared default cookie and storage state or to one randomly named
 * private profile, which every private tab reuses until endPrivateSession. The privateName and
 * privateProfile fields carry that session: bindPrivate fills them on first use, and
 * endPrivateSession clears them, then removes cookies, flushes, wipes storage and deletes the
 * profile in a callback chain where each failure path still deletes it. Service-worker requests,
 * through the global controller or a private profile's own, pass through workerResponse.
 * clearRegularData wipes the default profile's data and reports the result through its callback.
 */
package com.evmeno.browser.web

import android.content.Context
import android.webkit.CookieManager
import android.webkit.ServiceWorkerClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewDatabase

import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.ServiceWorkerClientCompat
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.WebStorageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.util.UUID

/**
 * Every private profile name starts with this prefix, which is how purgeOldPrivateProfiles tells
 * leftovers apart from other profiles in the store.
 */
private const val PRIVATE_PREFIX = "hop-private-"

/**
 * Owns the WebView profile policy.
 *
 * Private tabs use an unpredictably named Profile; its cookies and storage are cleared and the
 * profile is deleted when the private session ends.
 */
class WebProfiles(private val context: Context) {
    /**
     * Any exception from the feature check counts as unsupported; bindPrivate requires this to be
     * true.
     */
    val supportsPrivate: Boolean
        get() = runCatching { WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE) }
            .getOrDefault(false)

    /**
     * Set by the first bindPrivate and cleared by endPrivateSession, so all private tabs bound in
     * between share one profile.
     */
    private var privateName: String? = null
    private var privateProfile: Profile? = null

    /** Removes private profiles left over in the profile store. */
    fun purgeOldPrivateProfiles() {
        if (!supportsPrivate) return
        // Each deletion is wrapped on its own, so one failing profile does not stop the rest from
        // being removed.
        runCatching {
            val store = ProfileStore.getInstance()
            store.allProfileNames
                .filter { it.startsWith(PRIVATE_PREFIX) }
                .forEach { runCatching { store.deleteProfile(it) } }
        }
    }

    fun bindPrivate(web: WebView, httpsFirst: () -> Boolean) {
        // Throws IllegalStateException when multi-profile is unsupported, so callers must check
        // supportsPrivate first.
        check(supportsPrivate)
        // The name is the prefix followed by a random UUID, created once and reused by later calls
        // in the same session.
        val name = privateName ?: (PRIVATE_PREFIX + UUID.randomUUID()).also { privateName = it }
        WebViewCompat.setProfile(web, name)
        // Reads the bound profile back so the cookie and worker settings below apply to that
        // profile rather than the default one.
        val profile = WebViewCompat.getProfile(web)
        profile.cookieManager.setAcceptCookie(true)

        // Worker settings are best effort; a failure leaves the profile bound without the worker
        // policy.
        // A profile's worker controller is the platform one, so it takes the platform
        // ServiceWorkerClient, not the compat client.
        runCatching {
            profile.serviceWorkerController.apply {
                serviceWorkerWebSettings.allowContentAccess = false
                serviceWorkerWebSettings.allowFileAccess = false
                // httpsFirst is passed as a function, so its value is read on each request rather
                // than fixed when the tab is bound.
                setServiceWorkerClient(object : ServiceWorkerClient() {
                    override fun shouldInterceptRequest(
                        request: WebResourceRequest,
                    ): WebResourceResponse? = workerResponse(request, httpsFirst)
                })
            }
        }

        // Kept so endPrivateSession can clear this profile's cookies and storage before deleting
        // it.
        privateProfile = profile
        // Third-party cookies stay off for private tabs.
        profile.cookieManager.setAcceptThirdPartyCookies(web, false)
    }

    /**
     * Regular tabs share the process-wide default CookieManager; third-party cookies are refused
     * for each WebView.
     */
    fun bindRegular(web: WebView) {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, false)
        }
    }

    fun endPrivateSession() {
        // Returns when no private session exists; the fields are cleared before the asynchronous
        // cleanup, so a later bindPrivate starts a fresh name.
        val name = privateName ?: return
        val profile = privateProfile
        privateName = null
        privateProfile = null
        val delete: () -> Unit = {
            runCatching { ProfileStore.getInstance().deleteProfile(name) }
        }
        if (profile == null) {
            delete()
            return
        }
        runCatching {
            // Deletion waits for cookie removal, flush and storage wipe to finish, and every
            // failure along the way falls back to deleting the profile directly.
            profile.cookieManager.removeAllCookies {
                runCatching { profile.cookieManager.flush() }
                runCatching { clearStorage(profile.getWebStorage(), delete) }.onFailure { delete() }
            }
        }.onFailure { delete() }
    }

    /**
     * Covers workers of the default profile; each setting is applied only when its feature is
     * supported, and an exception skips the remaining ones.
     */
    fun installServiceWorkerPolicy(httpsFirst: () -> Boolean) {
        runCatching {
            if (!WebViewFeature.isFeatureSupported(
                    WebViewFeature.SERVICE_WORKER_BASIC_USAGE,
                )
            ) {
                return
            }
            val controller = ServiceWorkerControllerCompat.getInstance()
            if (WebViewFeature.isFeatureSupported(
                    WebViewFeature.SERVICE_WORKER_CONTENT_ACCESS,
                )
            ) {
                controller.serviceWorkerWebSettings.allowContentAccess = false
            }
            if (WebViewFeature.isFeatureSupported(
                    WebViewFeature.SERVICE_WORKER_FILE_ACCESS,
                )
            ) {
                controller.serviceWorkerWebSettings.allowFileAccess = false
            }
            if (WebViewFeature.isFeatureSupported(
                    WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST,
                )
            ) {
                controller.setServiceWorkerClient(object : ServiceWorkerClientCompat() {
                    override fun shouldInterceptRequest(
                        request: WebResourceRequest,
                    ): WebResourceResponse? = workerResponse(request, httpsFirst)
                })
            }
        }
    }

    private fun workerResponse(
        request: WebResourceRequest,
        httpsFirst: () -> Boolean,
    ): WebResourceResponse? {
        // For example, a request to an http URL while httpsFirst returns true gets an empty 403;
        // an https URL, or httpsFirst false, returns null and the request proceeds normally.
        if (request.url.scheme.equals("http", ignoreCase = true) && httpsFirst()) {
            return blockedResponse(403, "Cleartext blocked")
        }
        return null
    }

    /** Clears the regular profile's WebView cache, form data, HTTP-auth credentials, cookies and storage. */
    fun clearRegularData(done: (Boolean) -> Unit) {
        runCatching {
            // Cache, form data and SSL preferences are cleared through WebView instance methods,
            // so a temporary view is created and destroyed even if a call throws.
            val throwaway = WebView(context)
            try {
                throwaway.clearCache(true)
                throwaway.clearFormData()
                throwaway.clearSslPreferences()
            } finally {
                throwaway.destroy()
            }

            val database = WebViewDatabase.getInstance(context)
            // CookieManager.removeAllCookies does not clear the platform's HTTP-auth realm store.
            database.clearHttpAuthUsernamePassword()
            database.clearFormData()

            val storage = WebStorage.getInstance()
            val cookies = CookieManager.getInstance()
            // done(true) comes only after cookies are removed, flushed and storage is cleared; an
            // exception before that reports false.
            cookies.removeAllCookies {
                runCatching { cookies.flush() }
                    .onFailure { done(false); return@removeAllCookies }
                runCatching { clearStorage(storage) { done(true) } }.onFailure { done(false) }
            }
        }.onFailure { done(false) }
    }

    @Suppress("DEPRECATION")
    private fun clearStorage(storage: WebStorage, done: () -> Unit) {
        // With DELETE_BROWSING_DATA the callback runs on the main thread after deletion; otherwise
        // deleteAllData is called and done runs at once.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA)) {
            WebStorageCompat.deleteBrowsingData(
                storage,
                context.mainExecutorCompat(),
            ) { done() }
        } else {
            storage.deleteAllData()
            done()
        }
    }
}
