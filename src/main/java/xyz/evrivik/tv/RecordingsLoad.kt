/*
 * Any exception while loading dvr becomes null, which RecordingsRows shows as a load error rather
 * than as an empty list.
 */
package xyz.evrivik.tv

import org.json.JSONObject

// Fetches dvr off the UI thread, then hands the result to the UI thread.
internal class RecordingsLoad(private val api: Api, private val a: MainActivity) : () -> Unit {
    override fun invoke() {
        val o: JSONObject? = try {
            api.app("dvr")
        } catch (e: Exception) {
            null
        }
        a.ui(RecordingsRows(a, o))
    }
}
