/*
 * Runs one activation check. It sends this TV's id, serial number and model, each passed through
 * enc, to the activate endpoint. It then passes the parsed reply, or null on any failure, to
 * ShowActivationPollResult.
 */
package xyz.evrivik.tv

import android.widget.TextView
import org.json.JSONObject

// Ask the service whether this TV has been activated yet.
internal class ShowActivationPoll(private val activity: MainActivity, private val codeView: TextView, private val msgView: TextView) : () -> Unit {
    override fun invoke() {
        val r = try {
            JSONObject(Http.get("$SERVER/api/app/v1/activate?id=${enc(Device.id(activity))}&sn=${enc(Device.sn(activity))}&model=${enc(Device.model())}"))
        } catch (e: Exception) { null }
        activity.ui(ShowActivationPollResult(activity, r, codeView, msgView))
    }
}
