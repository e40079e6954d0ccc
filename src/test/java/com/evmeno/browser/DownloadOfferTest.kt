package com.evmeno.browser

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evmeno.browser.data.DownloadOffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Names of offered downloads, which use Android's file name guess. */
@RunWith(AndroidJUnit4::class)
class DownloadOfferTest {
    @Test
    fun offerNamesAreSafeFileNamesAndOnlyWebAddressesAreOffered() {
        assertEquals("a_b.pdf", DownloadOffer.create("https://x.example/f", "attachment; filename=\"a:b.pdf\"", "application/pdf", false)?.name)
        assertEquals("report.pdf", DownloadOffer.create("https://x.example/report.pdf", null, null, true)?.name)
        assertNull(DownloadOffer.create("ftp://x.example/f.pdf", null, null, false))
    }
}
