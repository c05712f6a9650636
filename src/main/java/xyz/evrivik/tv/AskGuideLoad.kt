/*
 * Fetch half of a guide load; AskGuideRefresh merges and redraws what it parses.
 */
package xyz.evrivik.tv

// Fetches the guide for the given channel ids and hands it to the UI thread.
class AskGuideLoad(private val api: Api, private val need: List<Long>, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Ids go as one comma-joined parameter, so [4, 9] is sent as "4,9".
        val g: Map<Long, List<Prog>> = parseGuide(api.app("guide", "ids" to need.joinToString(",")))
        activity.ui(AskGuideRefresh(activity, g))
    }
}
