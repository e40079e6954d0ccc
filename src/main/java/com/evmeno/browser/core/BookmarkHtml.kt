/*
 * Imports bookmarks from Netscape-style HTML. read buffers and decodes the bytes. parse splits the
 * text into comments, script/style blocks, tags and text runs. A small state machine then turns
 * each A tag inside a DL list into a Page, titled by the text that follows it. A link ends at the
 * next DL, A, DT or H3 tag, or at end of input. Its title is then entity-decoded,
 * whitespace-collapsed and capped.
 */
package com.evmeno.browser.core

import com.evmeno.browser.data.Page
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset

/**
 * Reads the Netscape bookmark HTML format with a lightweight tag scanner.
 * Documents without a bookmark list are rejected. A link's text content
 * supplies its title.
 */
object BookmarkHtml {
    class InvalidFormat : IllegalArgumentException()

    class TooLarge : IllegalArgumentException()

    private const val maxBytes = 16 * 1024 * 1024
    /**
     * Alternatives in order are a comment, a whole script or style element up to its matching
     * close tag, a tag whose quoted values may contain ">", a run of text, or a stray "<".
     * Unterminated comments and scripts run to the end of input.
     */
    private val tokens = Regex(
        "(?is)<!--.*?(?:-->|\\z)|<(script|style)\\b[^>]*+>.*?(?:</\\1\\s*>|\\z)" +
            "|</?[a-z!](?:[^<>\"']|\"[^\"]*+\"|'[^']*+')*+>|[^<]++|<",
    )
    private val tagName = Regex("""^</?([a-z][a-z0-9]*)\b""", RegexOption.IGNORE_CASE)
    private val attributes = Regex("""([^\s=/<>"']++)\s*=\s*(?:"([^"]*+)"|'([^']*+)'|([^\s>]++))""")
    private val entities = Regex("&(#(?:[xX][0-9a-fA-F]{1,8}|[0-9]{1,8})|[a-zA-Z][a-zA-Z0-9]{1,20});")
    private val namedEntities = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00A0",
        "ndash" to "\u2013", "mdash" to "\u2014", "hellip" to "\u2026", "rsquo" to "\u2019",
        "lsquo" to "\u2018", "ldquo" to "\u201C", "rdquo" to "\u201D", "copy" to "\u00A9",
        "reg" to "\u00AE", "trade" to "\u2122",
    )
    private val spacing = Regex("[\\p{Z}\\s]+")

    /** Reads at most maxBytes, decodes UTF-16 when a byte order mark is present and
     * otherwise strict UTF-8 with a Windows-1252 fallback. */
    @Throws(IOException::class)
    fun read(input: InputStream): List<Page> {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(16 * 1024)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            // The size is checked before writing, so exactly 16 MiB is accepted and one more byte
            // throws TooLarge.
            if (buffer.size() + read > maxBytes) throw TooLarge()
            buffer.write(chunk, 0, read)
        }
        val bytes = buffer.toByteArray()
        val text = when {
            // The UTF_16 charset reads the byte order mark to pick the byte order and drops it.
            bytes.size >= 2 && ((bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) || (bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte())) ->
                String(bytes, Charsets.UTF_16)
            else ->
                // Strict first preserves UTF-8; only invalid bytes fall back to Windows-1252.
                @OptIn(ExperimentalStdlibApi::class)
                try { bytes.decodeToString(throwOnInvalidSequence = true) } catch (_: CharacterCodingException) {
                    String(bytes, Charset.forName("windows-1252"))
                }
        }
        return parse(text)
    }

    fun parse(html: String): List<Page> {
        val results = LinkedHashMap<String, Page>()
        var destination: WebAddress? = null
        var title = StringBuilder()
        // A document that never opens a DL list is not a bookmark file.
        var sawList = false
        // Counts the open DL lists. An A tag only counts as a bookmark while this is positive, and
        // stray closing tags cannot drive it below zero.
        var listDepth = 0
        // A NETSCAPE-Bookmark doctype lets a list with no links pass as an empty import.
        var netscape = false

        fun finish() {
            destination?.let { address ->
                val decoded = decode(title.toString())
                    .replace(spacing, " ")
                    .trim()
                    .take(300)
                    .ifBlank { address.host }
                results.putIfAbsent(bookmarkKey(address.url), Page(decoded, address.url))
            }
            destination = null
            title = StringBuilder()
        }

        for (token in tokens.findAll(html).map { it.value }) {
            if (token.startsWith("<!DOCTYPE NETSCAPE-Bookmark", true)) netscape = true
            // Comments, the doctype and other declarations are skipped and never reach a title.
            if (token.startsWith("<!") || token.startsWith("<?")) {
                continue
            }
            // Text runs and a stray "<" yield null. Unlisted tags such as B are dropped, while
            // their inner text still joins the title.
            val tag = tagName.find(token)?.groupValues?.get(1)?.lowercase()
            val isClosing = token.startsWith("</")
            when (tag) {
                "script", "style" -> Unit
                "dl" -> {
                    finish()
                    if (isClosing) {
                        listDepth = (listDepth - 1).coerceAtLeast(0)
                    } else {
                        listDepth++
                        sawList = true
                    }
                }
                "a" -> {
                    finish()
                    // Only an opening A inside a list sets a destination. A missing, over-long or
                    // unparsable href leaves it null, so the following text is ignored.
                    if (!isClosing && listDepth > 0) {
                        // The first href attribute wins. Bound href length before parsing.
                        destination = attributes.findAll(token)
                            .firstOrNull { it.groupValues[1].equals("href", true) }
                            ?.groupValues?.drop(2)?.firstOrNull { it.isNotEmpty() }
                            ?.takeIf { it.length <= 16 * 1024 }
                            ?.let { decode(it).trim() }
                            ?.let(WebAddress::parse)
                    }
                }
                "dt", "h3" -> finish()
                "br" -> if (destination != null) title.append(' ')
                null -> if (destination != null) title.append(token)
            }
        }
        finish()
        if (!sawList || (!netscape && results.isEmpty())) throw InvalidFormat()
        return results.values.toList()
    }

    private fun decode(text: String) = entities.replace(text) { match ->
        val value = match.groupValues[1]
        val codePoint = when {
            value.startsWith("#x", true) -> value.substring(2).toIntOrNull(16)
            value.startsWith("#") -> value.substring(1).toIntOrNull()
            else -> null
        }
        // Zero, out-of-range and surrogate code points fall through to named lookup and otherwise
        // stay literal, so "&#65;" becomes "A" but "&#xD800;" is kept.
        if (codePoint != null && codePoint in 1..Character.MAX_CODE_POINT && codePoint !in 0xD800..0xDFFF) {
            String(Character.toChars(codePoint))
        } else namedEntities[value.lowercase()] ?: match.value
    }

    /** Key for duplicate detection: drops the scheme's default port and ensures a path. */
    internal fun bookmarkKey(url: String): String {
        val parsed = WebAddress.parse(url) ?: return url
        val ownerStart = parsed.scheme.length + 3
        val authorityEnd = url.drop(ownerStart).indexOfFirst { it in "/?#" }
            .let { if (it < 0) url.length - ownerStart else it }
        val path = url.substring(ownerStart + authorityEnd)
        val defaultPort = if (parsed.scheme == "https") 443 else 80
        val port = parsed.port?.takeIf { it != defaultPort }?.let { ":$it" }.orEmpty()
        return "${parsed.scheme}://${parsed.host}$port${if (path.startsWith('/')) "" else "/"}$path"
    }
}
