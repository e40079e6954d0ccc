/*
 * Plain value holding a download's id, file name and host.
 */
package com.evmeno.browser.data

data class SavedDownload(val id: Long, val name: String, val host: String)
