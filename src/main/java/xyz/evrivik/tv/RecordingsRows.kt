/*
 * Builds the recordings screen from the dvr response: a header with the hours used against the
 * limit, one row per recording that hasn't failed, and help text that depends on whether autoclean
 * is on.
 */
package xyz.evrivik.tv

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// The recordings list, drawn once the dvr load has finished.
internal class RecordingsRows(private val a: MainActivity, private val o: JSONObject?) : () -> Unit {
    override fun invoke() {
        // The result is dropped if the user has left recordings mode while the load was running.
        if (a.mode != "rec") return
        if (o == null) {
            a.showRows("Your recordings", "Couldn't load them - try again.", emptyList(), 0)
            return
        }
        // The actions of a recording depend on it: protect when autoclean is on.
        a.autoclean = o.optBoolean("autoclean")
        val recs = o.optJSONArray("recordings") ?: JSONArray()
        // Failed recordings are hidden; an unknown status gives an empty label, which the join
        // below skips.
        val rows = (0 until recs.length()).map { recs.getJSONObject(it) }.filter { it.optString("status") != "failed" }.map { r ->
            val st = when (r.optString("status")) {
                "recording" -> "Recording now"
                "scheduled" -> "Will record"
                "missed" -> "Missed (" + r.optString("note") + ")"
                else -> ""
            }
            // start is in seconds, so it is scaled to milliseconds and shown in the device's time
            // zone.
            val starts = SimpleDateFormat("EEE MMM d h:mma", Locale.US).format(Date(r.optLong("start") * 1000))
            val lock = if (r.optBoolean("keep")) "\uD83D\uDD12 " else ""
            Row(lock + r.optString("title"), listOf(st, starts, r.optString("channel")).filter { it.isNotEmpty() }.joinToString("  \u00B7  "), "", r)
        }
        // One decimal place, e.g. 2.46 hours shows as 2.5.
        val used = "%.1f".format(o.optDouble("used_hours"))
        val lim = o.optInt("limit_hours")
        val head = "Recordings   $used of $lim hours used"
        val help = if (o.optBoolean("autoclean")) "OK play, protect or delete  \u00B7  when full, the oldest unprotected recording is deleted to make room"
        else "OK play, stop or delete  \u00B7  recordings don't use a stream when you watch them"
        // With no rows, the help text is replaced by a hint on how to record.
        a.showRows(head, if (rows.isEmpty()) "Nothing recorded yet. In the guide pick a program that's coming up and choose Record." else help, rows, 0)
    }
}
