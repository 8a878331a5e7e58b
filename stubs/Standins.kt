// Starts the stand-ins of stubs/ on loopback and points the app at them through the system
// properties that DeadmanApi and ProtonmailKeyFetcher read. Used by the tests and by StartApp.
package jp.welronia.deadman.stubs

object Standins {
    val server = DeadmanServerStub()
    val keyServer = KeyServerStub()

    init {
        System.setProperty("deadman.api.url", server.url)
        System.setProperty("deadman.keyserver.url", keyServer.url.removeSuffix("/"))
    }
}
