package xyz.evrivik.tv

import android.os.SystemClock
import org.json.JSONObject

/** Fetch a [Chan]'s span on a background thread, then run [done] on the main thread
 *  with the result (null on failure). A result is cached with the time it arrived, and
 *  `off` records how far the local clock is from the server's `now`. */
internal class WithSpanLoad(private val api: Api, private val c: Chan, private val activity: MainActivity, private val done: (JSONObject?) -> Unit) : () -> Unit {
    override fun invoke() {
        val r=try{api.app("span/${c.id}")}catch(e:Exception){null}
        // With now() at 1000 and the server's now at 990, off is 10.
        r?.put("off",activity.now()-r.optLong("now"))
        // The cache time uses elapsedRealtime, not now(). On failure the cache and spanFor are
        // left as they were.
        activity.ui{ if(r!=null){activity.spanCache=SystemClock.elapsedRealtime() to r;activity.spanFor=c.id}; done(r)}
    }
}
