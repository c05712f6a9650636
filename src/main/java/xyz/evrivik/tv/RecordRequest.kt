/*
 * Sends the channel id and the program's start, stop and title to dvr/record, all as strings; an
 * exception becomes null so that RecordResult can report the failure.
 */
package xyz.evrivik.tv

import org.json.JSONObject

// Posts the recording request off the UI thread, then reports back on the UI thread.
internal class RecordRequest(
    private val api: Api,
    val ch: Chan,
    val p: Prog,
    private val a: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val res: JSONObject? = try {
            api.appPost("dvr/record", "ch_id" to ch.id.toString(), "start" to p.s.toString(),
                "stop" to p.e.toString(), "title" to p.t)
        } catch (e: Exception) {
            null
        }
        a.ui(RecordResult(res, a, p))
    }
}
