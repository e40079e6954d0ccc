/*
 * Builds a download offer from a URL, returning null for an unparseable URL and deriving a
 * cleaned, length-capped file name.
 */
package com.evmeno.browser.data

import android.webkit.URLUtil
import com.evmeno.browser.core.WebAddress

data class DownloadOffer(val address: WebAddress, val name: String, val mimeType: String?, val isPrivate: Boolean) {
    companion object {
        private val invalidFilename = Regex("""[/\\\p{Cntrl}:*?"<>|]""")
        fun create(url: String, disposition: String?, mime: String?, isPrivate: Boolean): DownloadOffer? {
            val address = WebAddress.parse(url) ?: return null
            // For example, a guessed name "a:b?.pdf" becomes "a_b_.pdf", and a name left blank
            // after trimming falls back to "download".
            val name = URLUtil.guessFileName(address.url, disposition, mime)
                .replace(invalidFilename, "_").trim().trim('.', ' ').take(100).ifBlank { "download" }
            return DownloadOffer(address, name, mime, isPrivate)
        }
    }
}
