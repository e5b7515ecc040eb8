/*
 * Accepts a server only when the SHA-256 of its leaf certificate, written as hex, equals the pin
 * in any letter case; every client check fails and no issuers are advertised.
 */
package app.seltarex.panel

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

// Trusts exactly one pinned certificate and nothing else (no system CAs, no chain building).
internal class PinnedTrustManager(private val pin: String) : X509TrustManager {
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
        // Each byte becomes two hex digits, formatted unsigned (-1 gives "ff"), so the 32-byte
        // digest yields 64 characters.
        val actual = fingerprint.joinToString("") { "%02x".format(it) }
        if (!actual.equals(pin, ignoreCase = true)) {
            throw CertificateException("certificate does not match the paired PC")
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String): Unit = throw CertificateException()
    override fun getAcceptedIssuers(): Array<out X509Certificate> = emptyArray()
}
