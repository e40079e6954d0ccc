/*
 * Wraps the system DownloadManager. enqueue turns a DownloadOffer into a request and returns its
 * id, statuses looks up many ids in one cursor query and reports a status and percentage for each,
 * and open hands a finished file to a viewer, reporting false instead of throwing.
 */
package com.evmeno.browser.data

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment

/** Owned downloads through the system download manager. */
class Downloads(context: Context) {
    private val app = context.applicationContext
    /**
     * Looked up on each access; a null service throws IllegalStateException.
     */
    private val manager get() = checkNotNull(app.getSystemService(DownloadManager::class.java))

    fun enqueue(offer: DownloadOffer): Long {
        val request = DownloadManager.Request(Uri.parse(offer.address.url)).setTitle(offer.name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
        offer.mimeType?.takeIf { it.isNotBlank() }?.let(request::setMimeType)
        // From Android 10 the file goes to the shared Downloads folder; earlier versions use the
        // app's own external Downloads folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, offer.name)
        } else {
            request.setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, offer.name)
        }
        return manager.enqueue(request)
    }

    /** Current status for several downloads in one query, keyed by id (missing ids are absent). */
    fun statuses(ids: List<Long>): Map<Long, DownloadStatus> {
        if (ids.isEmpty()) return emptyMap()
        manager.query(DownloadManager.Query().setFilterById(*ids.toLongArray())).use { cursor ->
            if (cursor == null) return emptyMap()
            val idCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)
            val statusCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
            val soFarCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val totalCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            return buildMap {
                while (cursor.moveToNext()) {
                    val total = cursor.getLong(totalCol)
                    // A total of 0 or less, as when the size is unknown, gives null progress; e.g.
                    // 250 of 1000 bytes gives 25, clamped to 0–100.
                    val progress = if (total > 0L) (cursor.getLong(soFarCol) * 100.0 / total).toInt().coerceIn(0, 100) else null
                    put(cursor.getLong(idCol), DownloadStatus(cursor.getInt(statusCol), progress))
                }
            }
        }
    }

    /** Opens a finished download in a viewer app; false if it is missing or cannot be opened. */
    fun open(context: Context, id: Long): Boolean = runCatching {
        // This return leaves open with false; exceptions from the lookup or startActivity also
        // give false through runCatching.
        val uri = manager.getUriForDownloadedFile(id) ?: return false
        // With no known MIME type the generic binary type is used; the flag lets the viewer read
        // the content URI.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, manager.getMimeTypeForDownloadedFile(id) ?: "application/octet-stream")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }.isSuccess

}
