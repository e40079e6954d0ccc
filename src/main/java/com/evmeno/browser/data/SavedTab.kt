/*
 * Plain value for a tab: id, optional url, title, home flag.
 */
package com.evmeno.browser.data

data class SavedTab(val id: String, val url: String?, val title: String, val home: Boolean)
