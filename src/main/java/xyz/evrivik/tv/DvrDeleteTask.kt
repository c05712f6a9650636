/*
 * Sends the recording's id to dvr/delete and turns any exception into null, so RecDeleteDone
 * always runs on the UI thread.
 */
package xyz.evrivik.tv

import org.json.JSONObject

// Deletes a recording off the UI thread, then hands the answer back to the UI thread.
internal class DvrDeleteTask(
    private val api: Api,
    private val r: JSONObject,
    private val a: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val res: JSONObject? = try {
            api.appPost("dvr/delete", "id" to r.optString("id"))
        } catch (e: Exception) {
            null
        }
        a.ui(RecDeleteDone(a, res))
    }
}
