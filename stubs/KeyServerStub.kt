// Stand-in for the two public key servers that ProtonmailKeyFetcher asks: the HKP lookup
// (/pks/lookup?op=get&search=EMAIL) and the by-email lookup (/vks/v1/by-email/EMAIL), on
// loopback. Not part of the app.
package jp.welronia.deadman.stubs

import java.util.concurrent.ConcurrentHashMap

/**
 * Each lookup answers only the armored keys published to it, 404 otherwise.
 */
class KeyServerStub(port: Int = 0) : LoopbackHttpServer(port) {
    /** By email: what the HKP lookup holds. */
    val hkpKeys = ConcurrentHashMap<String, String>()
    /** By email: what the by-email lookup holds. */
    val byEmailKeys = ConcurrentHashMap<String, String>()

    override fun handle(request: StubRequest): StubResponse {
        val key = when {
            request.method != "GET" -> null
            // Only the exact stored search string is matched, and any op other than get gives 404,
            // while HKP servers also answer op=index and key-ID searches.
            request.path == "/pks/lookup" && request.query["op"] == "get" -> hkpKeys[request.query["search"]]
            request.path.startsWith("/vks/v1/by-email/") -> byEmailKeys[request.path.removePrefix("/vks/v1/by-email/")]
            else -> null
        }
        return if (key == null) StubResponse(404, "Not found", "text/plain")
        else StubResponse(200, key, "application/pgp-keys")
    }
}
