// Starts the three stand-in servers (site API, album server, update panel) in-process for tests and
// the launcher, and points the app's base-URL system properties at them.
package stubs

import java.io.File

object Stubs {
    /** `-Dstubs.data`, else stubs/data.json under the working directory. */
    fun defaultData(): File = File(System.getProperty("stubs.data") ?: "stubs/data.json")

    /** All three on ephemeral loopback ports. */
    fun start(data: File = defaultData()): Running = Running(SiteStub(data), AlbumStub(data), UpdateStub(data))
}

class Running(val site: SiteStub, val album: AlbumStub, val update: UpdateStub) {
    /** Sets talvetro.api.base, talvetro.album.base, talvetro.update.base and talvetro.avatar.url. */
    fun pointApp() {
        System.setProperty("talvetro.api.base", site.baseUrl)
        System.setProperty("talvetro.album.base", album.baseUrl)
        System.setProperty("talvetro.update.base", update.baseUrl)
        System.setProperty("talvetro.avatar.url", site.baseUrl.removeSuffix("action/app-api/") + "img/avatar.png")
    }

    fun stop() {
        site.stop()
        album.stop()
        update.stop()
    }
}
