/*
 * Posts the typed code as the mac field of an add request, then passes the reply, or null if the
 * call threw, to ActivateResult.
 */
package xyz.evrivik.tv

import org.json.JSONObject

// "Add a TV": type ANOTHER TV's 6-digit code and it joins the account.
internal class SettingsClickAddDevice(private val api: Api, private val code: String, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val r = try {
            api.appPost("devices", "do" to "add", "mac" to code)
        } catch (e: Exception) {
            null
        }
        activity.ui(ActivateResult(r, activity))
    }
}
