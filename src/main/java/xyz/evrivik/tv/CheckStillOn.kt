/*
 * Account check whose only outcome is a sign-out posted to the UI.
 */
package xyz.evrivik.tv

import org.json.JSONObject

// Checks whether this TV is still signed in to its account.
class CheckStillOn(private val api: Api, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val acct: JSONObject? = try {
            api.account()
        } catch (e: Exception) {
            null
        }
        // A failed request leaves the TV as it is.
        if (acct == null) return
        // optInt gives 0 when auth is absent, so a reply lacking it also signs out.
        if (acct.optInt("auth") == 1) return
        activity.ui(CheckStillOnSignOut(activity, api))
    }
}
