package com.evmeno.browser.core

/**
 * The user's browser settings as an immutable value.
 *
 * Two rules are enforced here rather than scattered across callers:
 *  - no per-site zoom is ever stored unless it *differs* from the default, so
 *    "nothing customized" is representable as the empty map;
 *  - every stored zoom is clamped to [MIN_ZOOM]..[MAX_ZOOM].
 */
data class BrowserSettings(
    val searchEngine: SearchEngine,
    val httpsFirst: Boolean = true,
    /** Sites where ad blocking is explicitly OFF. Absent ⇒ blocking follows the global switch. */
    val blockingOffSites: Set<String> = emptySet(),
    /** Per-site text zoom in percent; absent ⇒ [DEFAULT_ZOOM]. */
    val textZoomBySite: Map<String, Int> = emptyMap(),
    val addressBarTop: Boolean = false,
    val homeGradient: Boolean = true,
    val blockAds: Boolean = false,
) {
    /**
     * Whether ad blocking is effectively on for [site]. When the global switch is off
     * nothing blocks; when it's on, exactly the blocking-off set opts out.
     */
    fun blockingEnabled(site: String): Boolean = blockAds && site !in blockingOffSites

    /** Same settings with [site]'s blocking explicitly on/off relative to the default. */
    fun withBlocking(site: String, enabled: Boolean): BrowserSettings =
        copy(blockingOffSites = if (enabled) blockingOffSites - site else blockingOffSites + site)

    /** [site]'s text zoom, defaulting to 100%. */
    fun textZoom(site: String?): Int = textZoomBySite[site] ?: DEFAULT_ZOOM

    /** Same settings with [site]'s zoom set, clamped to the allowed range. Setting
     * [DEFAULT_ZOOM] removes the entry rather than storing the default. */
    fun withTextZoom(site: String, zoom: Int): BrowserSettings {
        // Clamping happens before the default check, so 30 stores 50 and 250 stores 200, while 100
        // removes the entry.
        val clamped = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        return copy(
            textZoomBySite = if (clamped == DEFAULT_ZOOM) {
                // Dropping the entry keeps "nothing customized" equal to the empty map. Removing a
                // site that has no entry changes nothing.
                textZoomBySite - site
            } else {
                // This replaces any zoom already stored for the site.
                textZoomBySite + (site to clamped)
            },
        )
    }

    /** Same settings with all per-site overrides cleared — global choices survive. */
    fun clearSitePreferences(): BrowserSettings =
        copy(blockingOffSites = emptySet(), textZoomBySite = emptyMap())

    companion object {
        // DEFAULT_ZOOM must lie within MIN_ZOOM..MAX_ZOOM, or a clamped value could never equal it
        // and entries would never be removed.
        const val DEFAULT_ZOOM = 100
        const val MIN_ZOOM = 50
        const val MAX_ZOOM = 200

        /**
         * The engine to show: the saved choice if it still names a known engine, otherwise
         * [SearchEngine.recommended] for the region. The saved value is matched by *name*.
         */
        fun savedEngine(value: String?, region: String): SearchEngine =
            SearchEngine.entries.firstOrNull { it.name == value }
                ?: SearchEngine.recommended(region)
    }
}
