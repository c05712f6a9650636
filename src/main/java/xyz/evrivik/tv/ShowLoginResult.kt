/*
 * Applies a sign-in reply. Null means the service was unreachable, and auth other than 1 shows the
 * service's message or a default. Success saves the typed login as not by-device and starts TV.
 */
package xyz.evrivik.tv

import android.widget.TextView
import org.json.JSONObject

internal class ShowLoginResult(private val acct: JSONObject?, private val err: TextView, private val activity: MainActivity, private val user: String, private val pass: String) : () -> Unit {
    override fun invoke() {
        when {
            acct == null -> err.text = "Can't reach the TV service. Check the internet connection."
            // optInt gives 0 when auth is missing, so a reply without it counts as refused.
            acct.optInt("auth") != 1 -> err.text = acct.optString("message", "That username or password isn't right.")
            else -> {
                activity.store.user = user; activity.store.pass = pass; activity.store.byDevice = false
                activity.closeCover(); activity.startTv()
            }
        }
    }
}
