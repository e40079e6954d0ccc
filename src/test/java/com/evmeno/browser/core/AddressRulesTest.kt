/*
 * Asserts, on literal inputs, how address-bar text is classified, which hosts WebAddress accepts
 * and how it normalizes them, how http and https forms convert under HttpsPolicy, and when an
 * article payload is accepted.
 */
package com.evmeno.browser.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the address bar and HTTPS-first rest on. */
class AddressRulesTest {
    /**
     * The cast makes any result other than Open fail the test with a ClassCastException; the
     * returned value is the address's final string.
     */
    private fun open(text: String) = (AddressParser.parse(text) as AddressInput.Open).url.url

    @Test
    fun parserOpensHostsSearchesWordsAndRefusesOtherSchemes() {
        // Schemeless text opens over https, even with a port and path; an explicit http scheme is
        // kept with its path, query and fragment once spaces are trimmed.
        assertEquals("https://example.com", open("example.com"))
        assertEquals("https://localhost:8080/a", open("localhost:8080/a"))
        assertEquals("http://example.com/a?b#c", open("  http://example.com/a?b#c "))
        // Spaced text, a dotless word other than localhost, and site: text all go to search;
        // unknown schemes and http without a host are Invalid.
        assertEquals(AddressInput.Search("two words"), AddressParser.parse("two words"))
        assertEquals(AddressInput.Search("kotlin"), AddressParser.parse("kotlin"))
        assertEquals(AddressInput.Search("site:example.com cats"), AddressParser.parse("site:example.com cats"))
        assertEquals(AddressInput.Invalid, AddressParser.parse("foo:bar"))
        assertEquals(AddressInput.Invalid, AddressParser.parse("javascript:alert(1)"))
        assertEquals(AddressInput.Invalid, AddressParser.parse("http://"))
        assertEquals(AddressInput.Empty, AddressParser.parse("   "))
    }

    @Test
    fun webAddressRefusesWhatIsNotAPlainWebHost() {
        // A host passes only with an http or https scheme, no user info, no spaces, a nonzero port
        // and no numeric top label; case and a trailing dot are normalized, and a Unicode host
        // becomes its punycode form.
        assertNull(WebAddress.parse("ftp://example.com"))
        assertNull(WebAddress.parse("https://user@example.com"))
        assertNull(WebAddress.parse("https://exa mple.com"))
        assertNull(WebAddress.parse("https://example.com:0"))
        assertNull(WebAddress.parse("https://example.123"))
        assertNull(WebAddress.parse("https://0x7f"))
        assertEquals("https://192.168.0.1", WebAddress.parse("https://192.168.0.1")?.url)
        assertEquals("https://example.com", WebAddress.parse("https://EXAMPLE.com.")?.url)
        assertEquals("https://xn--bcher-kva.example", WebAddress.parse("https://bücher.example")?.url)
        assertEquals("https://[::1]:8443/x", WebAddress.parse("https://[::1]:8443/x")?.url)
    }

    @Test
    fun upgradingDropsPort80AndHttpsPolicyAllowsOnlyItsException() {
        // Port 80 is http's default, so secure() drops it instead of carrying it to https; 8080
        // stays, and insecure() drops 443 the same way.
        val plain = WebAddress.parse("http://example.com:80/a")!!
        assertEquals("https://example.com/a", plain.secure().url)
        assertEquals("https://example.com:8080/a", WebAddress.parse("http://example.com:8080/a")!!.secure().url)
        assertEquals("http://example.com/a", WebAddress.parse("https://example.com:443/a")!!.insecure().url)
        val policy = HttpsPolicy(enabled = true, allowedHttpAuthority = "allowed.example")
        assertFalse(policy.allows(plain))
        assertEquals(plain.secure(), policy.preferred(plain))
        assertTrue(policy.allows(WebAddress.parse("http://allowed.example/x")!!))
        assertTrue(HttpsPolicy(enabled = false, allowedHttpAuthority = null).allows(plain))
    }

    @Test
    fun articleTextNeedsEnoughTextAndUnwrapsAQuotedPayload() {
        // A body of exactly MIN_CHARS passes and one character fewer is refused; the title is
        // trimmed, and 30,000 characters of text come back cut to MAX_CHARS.
        val body = "x".repeat(ArticleText.MIN_CHARS)
        assertEquals(Article("T", body), ArticleText.parsePayload("""{"title":" T ","text":"$body"}"""))
        // Here the JSON object arrives wrapped as a JSON string, so the parser must unwrap one
        // level of quoting.
        val quoted = "\"" + """{"title":"T","text":"$body"}""".replace("\"", "\\\"") + "\""
        assertEquals(Article("T", body), ArticleText.parsePayload(quoted))
        assertNull(ArticleText.parsePayload("""{"title":"T","text":"${body.drop(1)}"}"""))
        assertNull(ArticleText.parsePayload("null"))
        assertNull(ArticleText.parsePayload("{broken"))
        assertEquals(ArticleText.MAX_CHARS, ArticleText.parsePayload("""{"text":"${"y".repeat(30_000)}"}""")!!.text.length)
    }
}
