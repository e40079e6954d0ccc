/*
 * Renders one site wall grid cell by taking the page at the given index and handing it, with the
 * browser's assets, favorites and callbacks, to WallTile.
 */
package com.evmeno.browser.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.evmeno.browser.data.Page
import com.evmeno.browser.web.BrowserController

// Content of one cell in the site wall grid.
class SiteWallItemContent(
    private val items: List<Page>,
    private val browser: BrowserController,
    private val favorites: List<Page>,
    private val onOpen: (Page) -> Unit,
    private val add: (Page) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The index must be within items, or this throws IndexOutOfBoundsException, so the grid's
        // item count has to match items.size.
        val page = items[i]
        WallTile(browser.assets, page, favorites, onOpen, add)
    }
}
