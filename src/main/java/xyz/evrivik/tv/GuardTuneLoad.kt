/*
 * First half of a guarded tune: the stream status fetched here goes, with the channel index, to
 * GuardTuneDecide.
 */
package xyz.evrivik.tv

import org.json.JSONObject

// Fetches the stream list before tuning; a failed fetch is passed on as null.
class GuardTuneLoad(private val api: Api, private val activity: MainActivity, private val index: Int) : () -> Unit {
    override fun invoke() {
        val streams: JSONObject? = try {
            api.app("streams")
        } catch (e: Exception) {
            null
        }
        activity.ui(GuardTuneDecide(streams, activity, index))
    }
}
