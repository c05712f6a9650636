/*
 * Clears the loading state, flattens the series' episodes season by season into a single list, and
 * shows them as a picker titled with the show's name. Picking an entry builds that episode's URL
 * from its id and container extension and plays it.
 */
package xyz.evrivik.tv

import android.app.AlertDialog
import org.json.JSONObject

// Flatten to one list in season order; the list is used again when an episode is picked.
internal class SeriesEpisodesShow(
    private val a: MainActivity,
    private val info: JSONObject?,
    private val o: JSONObject,
    private val api: Api,
) : () -> Unit {
    override fun invoke() {
        // Loading is cleared first so it also ends when info is null or has no episodes.
        a.loading(false)
        val eps = mutableListOf<JSONObject>()
        val byseason = info?.optJSONObject("episodes")
        if (byseason != null) {
            // Numeric ordering puts season "10" after "2"; plain string order would put it first.
            val seasons = byseason.keys().asSequence().toList().sortedWith(SeriesEpisodeOrder())
            for (s in seasons) { val arr = byseason.optJSONArray(s) ?: continue
                // Each episode object is tagged with its season key under _s so that the label can
                // show it; seasons without an array are skipped.
                for (i in 0 until arr.length()) eps.add(arr.getJSONObject(i).put("_s", s)) }
        }
        if (eps.isEmpty()) { a.note("No episodes found for this show."); return }
        // e.g. season "1", episode_num "3", title "Pilot" gives "S1 E3   Pilot".
        val labels = eps.map { "S" + it.optString("_s") + " E" + it.optString("episode_num") + "   " + it.optString("title") }.toTypedArray()
        AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(o.optString("name"))
            .setItems(labels) { _, i ->
                val e = eps[i]
                // The index i maps straight into eps because the labels were built from it in the
                // same order.
                a.playVod(api.episodeUrl(e.optString("id"), e.optString("container_extension")), o.optString("name") + " - " + labels[i].trim())
            }
            .setNegativeButton("Close", null).show()
    }
}
