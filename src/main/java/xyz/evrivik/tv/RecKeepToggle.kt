/*
 * Asks the server to flip a recording's keep flag, sending 0 if it was kept and 1 otherwise.
 */
package xyz.evrivik.tv

import org.json.JSONObject

class RecKeepToggle(private val api: Api, private val rec: JSONObject, private val wasKept: Boolean, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Exceptions are ignored; RecKeepDone is posted in every case.
        try { api.appPost("dvr/keep", "id" to rec.optString("id"), "keep" to if (wasKept) "0" else "1") } catch (e: Exception) {
        }
        activity.ui(RecKeepDone(activity, wasKept))
    }
}
