/*
 * Drives AaCertStore through its certificate sources. With nothing stored it reports FALLBACK and
 * yields no key managers. A download from a local AaCertServerStub switches it to DOWNLOADED until
 * clear. A PKCS#12 import is refused on a bad password and accepted as IMPORTED on the right one.
 */
package com.lordavex.drive.wire

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AaCertServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AaCertStoreTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun downloadedCertificateServesTheLinkUntilCleared() = AaCertServerStub().use { server ->
        AaCertStore.baseUrl = server.baseUrl
        assertEquals("FALLBACK", AaCertStore.status(ctx).source)
        assertNull(AaCertStore.loadKeyManagers(ctx) {})
        // downloadFromIscle suspends, so it runs under runBlocking; getOrThrow makes a failed
        // Result fail the test with its cause.
        val st = runBlocking { AaCertStore.downloadFromIscle(ctx) }.getOrThrow()
        assertEquals("DOWNLOADED", st.source)
        // A stand-in root is not Google's.
        assertFalse(st.googleRootVerified)
        assertFalse(st.expired)
        assertTrue(st.subject.contains("CN=robolectric"))
        assertNotNull(AaCertStore.loadKeyManagers(ctx) {})
        AaCertStore.clear(ctx)
        assertEquals("FALLBACK", AaCertStore.status(ctx).source)
    }

    @Test fun importRejectsAWrongPasswordAndKeepsTheFallback() {
        val p12 = ctx.assets.open("amni_aa_host.p12").readBytes()
        // A failed import must leave the stored state untouched, which the next status check
        // confirms.
        assertTrue(AaCertStore.importPkcs12(ctx, p12, "wrong").isFailure)
        assertEquals("FALLBACK", AaCertStore.status(ctx).source)
        assertEquals("IMPORTED", AaCertStore.importPkcs12(ctx, p12, "amni_aa_research").getOrThrow().source)
    }
}
