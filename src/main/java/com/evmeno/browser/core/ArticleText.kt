package com.evmeno.browser.core

/**
 * Reads a JSON payload with "title" and "text" fields, possibly wrapped in a
 * JSON string. Returns the capped title and text, or null when the text is too
 * short.
 */
object ArticleText {
    const val MAX_CHARS = 20_000
    const val MIN_CHARS = 80

    /** (title, body) or null. A quoted payload is unwrapped only when its
     * content is a JSON object; otherwise it stays as-is. */
    fun parsePayload(payload: String?): Article? {
        // The literal strings null and undefined count as no payload, as does blank text.
        if (payload.isNullOrBlank() || payload == "null" || payload == "undefined") return null
        val unwrapped = unwrap(payload.trim())
        val title = (JsonText.field(unwrapped, "title") ?: "").trim().take(300)
        val text = (JsonText.field(unwrapped, "text") ?: "").trim().take(MAX_CHARS)
        // Length is checked after trimming and capping, so a returned text holds MIN_CHARS to
        // MAX_CHARS characters.
        if (text.length < MIN_CHARS) return null
        return Article(title, text)
    }

    private fun unwrap(payload: String): String {
        if (!payload.startsWith("\"")) return payload
        // A quoted payload whose decoded content is not a JSON object is read as given.
        val inner = JsonText.readString(payload, 0)?.trim()?.takeIf { it.startsWith("{") }
        return inner ?: payload
    }
}
