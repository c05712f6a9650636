/*
 * Chooses, on the UI, between tuning straight away and showing the full-streams dialog.
 */
package xyz.evrivik.tv

import org.json.JSONArray
import org.json.JSONObject

class GuardTuneDecide(private val streams: JSONObject?, private val activity: MainActivity, private val index: Int) : () -> Unit {
    override fun invoke() {
        // An absent list becomes empty and free defaults to 1, so a reply without free, or free 0
        // with no listed streams, tunes directly.
        val list: JSONArray = streams?.optJSONArray("list") ?: JSONArray()
        // No free streams left and others in use: ask first, otherwise tune.
        if (streams != null && streams.optInt("free", 1) <= 0 && list.length() != 0) activity.fullDialog(streams, list, index) else activity.tune(index)
    }
}
