package com.evmeno.browser.data

/** Live status of one download: a DownloadManager status constant plus 0–100 progress when known. */
data class DownloadStatus(val status: Int, val progress: Int?)
