/*
 * Parses the channels response into groups and channels for ChannelsReload.
 */
package xyz.evrivik.tv

// Fetches the channel list off the UI thread; an error or an empty list leaves the current one in place.
internal class ChannelsLoad(private val api: Api, private val a: MainActivity) : () -> Unit {
    override fun invoke() {
        val (g, cs) = try { parseChannels(api.app("channels")) } catch (e: Exception) { return }
        // This also means ChannelsReload never gets an empty list, so its clamp never goes below
        // zero.
        if (cs.isEmpty()) return
        a.ui(ChannelsReload(a, g, cs))
    }
}
