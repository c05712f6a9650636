/*
 * Posts a stop for the recording's id, ignores any exception, and always follows with RecStopDone.
 */
package xyz.evrivik.tv

import org.json.JSONObject

class RecStop(private val api: Api, private val rec: JSONObject, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        try { api.appPost("dvr/stop", "id" to rec.optString("id")) } catch (e: Exception) {
        }
        activity.ui(RecStopDone(activity))
    }
}
