/*
 * Checks, on a small inline suffix list, how hosts map to registrable domains and site keys, how
 * HostBlocker treats third-party requests, how BrowserSettings keeps per-site zoom and blocking,
 * and how the feedback mailto is encoded.
 */
package com.evmeno.browser.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that site settings, content blocking and feedback rest on. */
class SiteRulesTest {
    private val domains = SiteDomains(sequenceOf("// comment", "com", "uk", "co.uk", "*.ck", "!www.ck"))

    @Test
    fun sitesAreTheRegistrableDomainUnderTheLongestRule() {
        // The registrable domain is one label above the longest matching rule; a host that is
        // itself a suffix, or an IP address, has none, and siteKey normalizes case and the
        // trailing dot but keeps such a host as it is.
        assertEquals("example.co.uk", domains.registrableDomainOfCanonicalHost("a.b.example.co.uk"))
        assertEquals("a.b.ck", domains.registrableDomainOfCanonicalHost("x.a.b.ck"))
        assertEquals("www.ck", domains.registrableDomainOfCanonicalHost("a.www.ck"))
        assertEquals("example.org", domains.registrableDomainOfCanonicalHost("news.example.org"))
        assertNull(domains.registrableDomainOfCanonicalHost("co.uk"))
        assertNull(domains.registrableDomainOfCanonicalHost("192.168.0.1"))
        assertEquals("example.com", domains.siteKey("WWW.Example.COM."))
        assertEquals("localhost", domains.siteKey("localhost"))
        assertNull("bad host".canonicalHost())
        assertNull("a..b".canonicalHost())
    }

    @Test
    fun blockerMatchesListedHostsAndParentsButNotFirstParty() {
        // Malformed lines are skipped, and a listed host blocks its subdomains but not its parent;
        // a resource is blocked only with blocking on, a known page site, and a site other than
        // the page's.
        val blocker = HostBlocker(sequenceOf("ads.example.com # ad server", "tracker.co.uk", "not a host"), domains)
        assertTrue(blocker.blocks("x.ads.example.com"))
        assertFalse(blocker.blocks("example.com"))
        assertTrue(blocker.blocksResource("tracker.co.uk", "news.co.uk", blockingEnabled = true))
        assertFalse(blocker.blocksResource("ads.example.com", "example.com", blockingEnabled = true))
        assertFalse(blocker.blocksResource("tracker.co.uk", "news.co.uk", blockingEnabled = false))
        assertFalse(blocker.blocksResource("tracker.co.uk", null, blockingEnabled = true))
    }

    @Test
    fun settingsKeepOnlyChangedZoomsWithinRangeAndPerSiteBlocking() {
        // Zoom is clamped to 50..200, a zoom set back to 100 is removed rather than stored, and
        // clearSitePreferences drops per-site zoom and blocking together.
        val settings = BrowserSettings(SearchEngine.GOOGLE, blockAds = true)
        assertEquals(mapOf("a.com" to 200), settings.withTextZoom("a.com", 250).textZoomBySite)
        assertEquals(50, settings.withTextZoom("a.com", 30).textZoom("a.com"))
        assertEquals(emptyMap<String, Int>(), settings.withTextZoom("a.com", 150).withTextZoom("a.com", 100).textZoomBySite)
        val off = settings.withBlocking("a.com", false)
        assertFalse(off.blockingEnabled("a.com"))
        assertTrue(off.blockingEnabled("b.com"))
        assertFalse(off.copy(blockAds = false).blockingEnabled("b.com"))
        assertEquals(settings, off.withTextZoom("a.com", 120).clearSitePreferences())
        // An unknown saved name falls back to a default chosen from the second argument.
        assertEquals(SearchEngine.YANDEX, BrowserSettings.savedEngine("GONE", "ru"))
        assertEquals(SearchEngine.BING, BrowserSettings.savedEngine("BING", "ru"))
    }

    @Test
    fun feedbackMailEncodesSubjectAndBodyApart() {
        assertEquals(
            "mailto:feedback@mail.example?subject=Hop%201%262&body=Hop%201%262%0AAndroid%2014%20%28API%2034%29%0A%0A",
            FeedbackMail.mailto("1&2", "14", 34),
        )
    }
}
