/*
 * Imports bookmarks from a file at a content Uri. The stream is opened and parsed by
 * BookmarkHtml.read on the IO dispatcher, the pages go to browser.data.importBookmarks, and the
 * count it returns is passed to importedCount. Each failure becomes a string resource id for
 * importError, and importRunning(false) runs on every exit, so callers set it to true before
 * calling.
 */
package com.evmeno.browser.ui

import android.content.Context
import android.net.Uri
import com.evmeno.browser.R
import com.evmeno.browser.core.BookmarkHtml
import com.evmeno.browser.web.BrowserController
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importBookmarks(
    browser: BrowserController,
    context: Context,
    uri: Uri,
    importedCount: (Int) -> Unit,
    importError: (Int) -> Unit,
    importRunning: (Boolean) -> Unit,
) {
    try {
        val pages = withContext(Dispatchers.IO) {
            (context.contentResolver.openInputStream(uri) ?: throw IOException()).use { input ->
                BookmarkHtml.read(input)
            }
        }
        importedCount(browser.data.importBookmarks(pages))
    } catch (cancellation: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as a failed
        // import.
        throw cancellation
    } catch (error: BookmarkHtml.TooLarge) {
        importError(R.string.bookmarks_import_large)
    } catch (error: BookmarkHtml.InvalidFormat) {
        importError(R.string.bookmarks_import_format)
    } catch (error: Exception) {
        importError(R.string.bookmarks_import_failed)
    } finally {
        importRunning(false)
    }
}
