/*
 * Requests the series info by series_id and passes the parsed object, or null on any failure, to
 * SeriesEpisodesShow on the UI thread.
 */
package xyz.evrivik.tv

import org.json.JSONObject

// Fetches get_series_info off the UI thread, then shows the episodes on the UI thread.
internal class SeriesInfoLoad(private val api: Api, private val o: JSONObject, private val a: MainActivity) : () -> Unit {
    override fun invoke() {
        val info: JSONObject? = try { JSONObject(api.playerApi("action" to "get_series_info", "series_id" to o.optString("series_id"))) } catch (e: Exception) { null }
        a.ui(SeriesEpisodesShow(a, info, o, api))
    }
}
