/*
 * Asks the server to stop stream id, then clears loading, shows any refusal message and tunes to
 * want.
 */
package xyz.evrivik.tv

/** Stop a stream and then play another. */
internal class StopStreamCall(private val api: Api, private val id: String, private val activity: MainActivity, private val want: Int) : () -> Unit {
    override fun invoke() {
        val r=try{api.appPost("streams/stop","id" to id)}catch(e:Exception){null}
        // Tuning happens even when the request threw and r is null.
        activity.ui{ activity.loading(false); if(r!=null&&!r.optBoolean("ok"))activity.note(r.optString("message")); activity.tune(want)}
    }
}
