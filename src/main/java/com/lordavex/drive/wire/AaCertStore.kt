package com.lordavex.drive.wire

import android.content.Context
import android.os.Build
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's certificate store for the link's TLS. A certificate the user imported wins over a
 * downloaded one; with neither, [loadKeyManagers] returns null and AoaSslSession falls back to its
 * bundled key. Both are kept as PKCS12 files under filesDir/aa_cert with one internal password.
 */
object AaCertStore {

    /** Where [downloadFromIscle] fetches the certificate bundle (a PKCS12 with password "android"). */
    @Volatile var baseUrl = "https://aa-cert.example"

    private const val DIR = "aa_cert"
    private const val DOWNLOADED = "downloaded.p12"
    private const val IMPORTED = "imported.p12"
    private const val DOWNLOAD_PASS = "android"
    private val STORE_PASS = "amni-store".toCharArray()
    private const val ALIAS = "aa"

    /** Status of the car's last AuthComplete (0 accepted); null before any session. */
    @Volatile var lastAuthStatus: Int? = null
        private set

    data class CertStatus(
        val source: String,            // DOWNLOADED, IMPORTED or FALLBACK
        val googleRootVerified: Boolean,
        val expired: Boolean,
        val notAfterMs: Long? = null,
        val subject: String = "",
    ) {
        fun expiryLabel(): String =
            notAfterMs?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it)) } ?: "n/a"
    }

    private fun dir(ctx: Context) = File(ctx.filesDir, DIR)

    fun ensureReady(ctx: Context) {
        dir(ctx).mkdirs()
        // A stored file that no longer opens is left in place but reported as the fallback.
        status(ctx)
    }

    fun noteAuthRefusal(status: Int) { lastAuthStatus = status }

    private fun activeFile(ctx: Context): Pair<String, File>? =
        listOf("IMPORTED" to File(dir(ctx), IMPORTED), "DOWNLOADED" to File(dir(ctx), DOWNLOADED))
            .firstOrNull { it.second.isFile && it.second.length() > 0 }

    private fun loadStore(f: File): KeyStore =
        KeyStore.getInstance("PKCS12").apply { f.inputStream().use { load(it, STORE_PASS) } }

    fun status(ctx: Context): CertStatus {
        val (source, file) = activeFile(ctx) ?: return CertStatus("FALLBACK", false, false)
        return runCatching { statusOf(source, loadStore(file)) }
            .getOrElse { CertStatus("FALLBACK", false, false) }
    }

    private fun statusOf(source: String, ks: KeyStore): CertStatus {
        val chain = ks.getCertificateChain(ALIAS)?.map { it as X509Certificate }.orEmpty()
        val leaf = chain.firstOrNull() ?: return CertStatus(source, false, false)
        return CertStatus(
            source = source,
            googleRootVerified = chainVerifies(chain) &&
                chain.last().subjectX500Principal.name.contains("O=Google"),
            expired = leaf.notAfter.time < System.currentTimeMillis(),
            notAfterMs = leaf.notAfter.time,
            subject = leaf.subjectX500Principal.name,
        )
    }

    /** Each certificate is signed by the next and the last one signs itself. */
    private fun chainVerifies(chain: List<X509Certificate>): Boolean = runCatching {
        for (i in chain.indices) chain[i].verify(chain.getOrElse(i + 1) { chain[i] }.publicKey)
        chain.last().subjectX500Principal == chain.last().issuerX500Principal
    }.getOrDefault(false)

    fun loadKeyManagers(ctx: Context?, log: (String) -> Unit): Array<KeyManager>? {
        if (ctx == null) return null
        val (source, file) = activeFile(ctx) ?: return null
        return try {
            val ks = loadStore(file)
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(ks, STORE_PASS)
            log("TLS cert store $source ${statusOf(source, ks).expiryLabel()}")
            kmf.keyManagers
        } catch (e: Exception) {
            log("TLS cert store $source unreadable: ${e.message}")
            null
        }
    }

    private fun save(ctx: Context, name: String, key: PrivateKey, chain: Array<java.security.cert.Certificate>): CertStatus {
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        ks.setKeyEntry(ALIAS, key, STORE_PASS, chain)
        dir(ctx).mkdirs()
        File(dir(ctx), name).outputStream().use { ks.store(it, STORE_PASS) }
        return statusOf(if (name == IMPORTED) "IMPORTED" else "DOWNLOADED", ks)
    }

    private fun importPkcs12To(ctx: Context, bytes: ByteArray, password: String, name: String): Result<CertStatus> =
        runCatching {
            val src = KeyStore.getInstance("PKCS12")
            src.load(ByteArrayInputStream(bytes), password.toCharArray())
            val alias = src.aliases().toList().firstOrNull { src.isKeyEntry(it) }
                ?: error("No private key in PKCS12")
            val key = src.getKey(alias, password.toCharArray()) as PrivateKey
            save(ctx, name, key, src.getCertificateChain(alias))
        }

    fun importPkcs12(ctx: Context, bytes: ByteArray, password: String): Result<CertStatus> =
        importPkcs12To(ctx, bytes, password, IMPORTED)

    /** PEM certificate chain plus a PKCS#8 or PKCS#1 (RSA) private key; [downloaded] picks the slot. */
    fun importPem(ctx: Context, cert: ByteArray, key: ByteArray, downloaded: Boolean): Result<CertStatus> =
        runCatching {
            val certs = CertificateFactory.getInstance("X.509")
                .generateCertificates(ByteArrayInputStream(cert)).toTypedArray()
            check(certs.isNotEmpty()) { "No certificate in PEM" }
            val keyText = String(key, Charsets.US_ASCII)
            val der = Base64.getMimeDecoder().decode(
                keyText.lines().filter { it.isNotBlank() && !it.startsWith("-----") }.joinToString(""))
            val pkcs8 = if (keyText.contains("BEGIN RSA PRIVATE KEY")) rsaPkcs1ToPkcs8(der) else der
            val pk = runCatching { KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pkcs8)) }
                .getOrElse { KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(pkcs8)) }
            save(ctx, if (downloaded) DOWNLOADED else IMPORTED, pk, certs)
        }

    // PrivateKeyInfo { version 0, AlgorithmIdentifier rsaEncryption NULL, OCTET STRING pkcs1 }
    private fun rsaPkcs1ToPkcs8(pkcs1: ByteArray): ByteArray {
        fun len(n: Int): ByteArray = when {
            n < 0x80 -> byteArrayOf(n.toByte())
            n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
            n < 0x10000 -> byteArrayOf(0x82.toByte(), (n ushr 8).toByte(), n.toByte())
            else -> byteArrayOf(0x83.toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())
        }
        val algId = byteArrayOf(0x30, 0x0D, 0x06, 0x09, 0x2A, 0x86.toByte(), 0x48, 0x86.toByte(), 0xF7.toByte(),
            0x0D, 0x01, 0x01, 0x01, 0x05, 0x00)
        val octet = byteArrayOf(0x04) + len(pkcs1.size) + pkcs1
        val body = byteArrayOf(0x02, 0x01, 0x00) + algId + octet
        return byteArrayOf(0x30) + len(body.size) + body
    }

    /** Fire-and-forget download for buttons; the result shows through [status]. */
    fun download(ctx: Context) {
        val app = ctx.applicationContext
        CoroutineScope(Dispatchers.IO).launch { downloadFromIscle(app) }
    }

    suspend fun downloadFromIscle(ctx: Context): Result<CertStatus> = withContext(Dispatchers.IO) {
        runCatching {
            val url = URL("$baseUrl/aa-cert.p12?device=" + URLEncoder.encode(Build.MODEL ?: "phone", "UTF-8"))
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000; conn.readTimeout = 15_000
            try {
                check(conn.responseCode == 200) { "HTTP ${conn.responseCode}" }
                conn.inputStream.use { it.readBytes() }
            } finally { conn.disconnect() }
        }.mapCatching { bytes -> importPkcs12To(ctx, bytes, DOWNLOAD_PASS, DOWNLOADED).getOrThrow() }
    }

    fun clearDownloaded(ctx: Context) { File(dir(ctx), DOWNLOADED).delete() }

    fun clearImported(ctx: Context) { File(dir(ctx), IMPORTED).delete() }

    fun clear(ctx: Context) { clearDownloaded(ctx); clearImported(ctx) }
}
