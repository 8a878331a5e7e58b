/*
 * Looks up an armored PGP public key for an email address over HTTP on the IO dispatcher. It first
 * sends an HKP get query, and if that does not succeed it tries a by-email path on a second
 * server. Both lookups use the same request setup and sort their outcomes into the sealed
 * KeyResult. A 200 reply with a key header gives Success with the key and its fingerprint, a
 * non-200 status or a body without that header gives NotFound, and any thrown exception gives
 * Error. If the fingerprint cannot be read, the lookup still succeeds, with the fingerprint set to
 * the text unknown.
 */
package jp.welronia.deadman.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches PGP public keys from Protonmail's key server.
 *
 * Key lookup endpoint: https://api.protonmail.ch/pks/lookup?op=get&search=<email>
 * This is a standard HKP (HTTP Keyserver Protocol) endpoint.
 */
object ProtonmailKeyFetcher {

    private const val PROTONMAIL_HKP = "https://api.protonmail.ch/pks/lookup"
    private const val OPENPGP_BY_EMAIL = "https://keys.openpgp.org/vks/v1/by-email/"

    // The system property deadman.keyserver.url points both lookups at one other server.
    private val keyServer: String? = System.getProperty("deadman.keyserver.url")
    /**
     * With the property set to a base value B, the HKP query goes to B/pks/lookup and the by-email
     * lookup to B/vks/v1/by-email/; when the property is unset, the default constants are used.
     */
    private val hkpUrl = keyServer?.let { "$it/pks/lookup" } ?: PROTONMAIL_HKP
    private val byEmailUrl = keyServer?.let { "$it/vks/v1/by-email/" } ?: OPENPGP_BY_EMAIL

    /**
     * Fetch a public key for the given email address.
     * Returns [KeyResult.NotFound] if no key is found.
     */
    suspend fun fetchKey(email: String): KeyResult = withContext(Dispatchers.IO) {
        try {
            val url = URL("$hkpUrl?op=get&search=${java.net.URLEncoder.encode(email, "UTF-8")}")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Connect and read limits are ten seconds each; a timeout throws and ends in
            // KeyResult.Error.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            if (connection.responseCode == 200) {
                val publicKey = connection.inputStream.bufferedReader().readText()
                // A 200 reply whose body is blank or lacks the armor header counts as NotFound,
                // not Error; a key that is kept has its surrounding whitespace trimmed.
                if (publicKey.isNotBlank() && publicKey.contains("BEGIN PGP PUBLIC KEY")) {
                    val fingerprint = try {
                        GpgEncryption.getFingerprint(publicKey)
                    } catch (_: Exception) {
                        "unknown"
                    }
                    KeyResult.Success(publicKey.trim(), fingerprint)
                } else {
                    KeyResult.NotFound("No key found for $email")
                }
            } else {
                KeyResult.NotFound("HTTP ${connection.responseCode}")
            }
        } catch (e: Exception) {
            KeyResult.Error(e.message ?: "Unknown error")
        }
    }

    sealed class KeyResult {
        data class Success(val publicKey: String, val fingerprint: String) : KeyResult()
        data class NotFound(val reason: String) : KeyResult()
        data class Error(val message: String) : KeyResult()
    }

    /**
     * Attempt to fetch a key from any of the known keyservers.
     * Tries Protonmail first, then falls back to keys.openpgp.org.
     */
    suspend fun fetchKeyFromAnyServer(email: String): KeyResult {
        // Try Protonmail first
        val protonResult = fetchKey(email)
        // NotFound and Error from the first server both lead to the second lookup, and only the
        // second result is returned then.
        if (protonResult is KeyResult.Success) return protonResult

        // Fallback to keys.openpgp.org
        return fetchFromOpenPGP(email)
    }

    private suspend fun fetchFromOpenPGP(email: String): KeyResult = withContext(Dispatchers.IO) {
        try {
            val url = URL("$byEmailUrl${java.net.URLEncoder.encode(email, "UTF-8")}")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            if (connection.responseCode == 200) {
                val publicKey = connection.inputStream.bufferedReader().readText()
                if (publicKey.contains("BEGIN PGP PUBLIC KEY")) {
                    val fingerprint = try {
                        GpgEncryption.getFingerprint(publicKey)
                    } catch (_: Exception) {
                        "unknown"
                    }
                    KeyResult.Success(publicKey, fingerprint)
                } else {
                    KeyResult.NotFound("Invalid key format")
                }
            } else {
                KeyResult.NotFound("Not found on keys.openpgp.org")
            }
        } catch (e: Exception) {
            KeyResult.Error(e.message ?: "Unknown error")
        }
    }
}
