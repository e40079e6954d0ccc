/*
 * Names the nine panels of the browser user interface.
 */
package com.evmeno.browser.ui

internal enum class Panel { BROWSER, TABS, SITES, BOOKMARKS, HISTORY, DOWNLOADS, SETTINGS, NOTICES, READER }
