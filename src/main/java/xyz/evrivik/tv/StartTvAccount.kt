/*
 * Reports a refused account check after loading ends. It chooses the response by whether the TV
 * was signed in by activation or by typed login.
 */
package xyz.evrivik.tv

import org.json.JSONObject

internal class StartTvAccount(private val activity: MainActivity, private val acct: JSONObject) : () -> Unit {
    override fun invoke() {
        activity.loading(false)
        // A TV signed in by activation that fails here was removed from its account: sign out and
        // activate again instead of reporting a wrong password.
        if (activity.store.byDevice) {
            activity.store.signOut()
            activity.showActivation("This TV was removed from its account. Activate it again:")
        } else {
            // Shows the reply's message, or a default, as an error that can be tried again.
            activity.message(acct.optString("message", "The username or password isn't right."), error = true)
        }
    }
}
