/*
 * Asks the server to flip a recording's keep flag, sending 0 if it was kept and 1 otherwise.
 * Success needs ok to be true in the reply; an exception or a missing ok gives the retry note.
 */
package xyz.evrivik.tv

import org.json.JSONObject

class RecKeepToggle(private val api: Api, private val rec: JSONObject, private val wasKept: Boolean, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val ok = try { api.appPost("dvr/keep", "id" to rec.optString("id"), "keep" to if (wasKept) "0" else "1").optBoolean("ok") } catch (e: Exception) {
            false
        }
        activity.ui { if (ok) RecKeepDone(activity, wasKept)() else { activity.note("Couldn't change that - try again."); activity.recOpen() } }
    }
}
