/*
 * Handles one activation poll reply using the screen's code and message views, then schedules the
 * next poll in 5000 ms. Only "ok" ends the loop, storing the returned login as a by-device
 * sign-in.
 */
package xyz.evrivik.tv

import android.widget.TextView
import org.json.JSONObject

internal class ShowActivationPollResult(private val activity: MainActivity, private val r: JSONObject?, private val codeView: TextView, private val msgView: TextView) : () -> Unit {
    override fun invoke() {
        // Once pollActivate is false, the reply is dropped and no further poll is scheduled.
        if (!activity.pollActivate) return
        when (r?.optString("status")) {
            // A failed request gives null here. A missing status gives an empty string, which
            // matches no branch but still polls again.
            null -> msgView.text = "Can't reach the TV service - check the internet connection. Trying again..."
            "ok" -> {
                activity.store.user = r.optString("username"); activity.store.pass = r.optString("password")
                activity.store.byDevice = true
                activity.closeCover(); activity.startTv()
                return
            }
            "blocked", "locked" -> { codeView.text = "\u2014"; msgView.text = r.optString("message") }
            "waiting" -> {
                val c = r.optString("code"); if (c.isNotEmpty()) codeView.text = c
            }
        }
        activity.main.postDelayed({ activity.showActivationPoll(codeView, msgView) }, 5000)
    }
}
