/*
 * Shows the outcome of an activation: a connection note on null, the service's message when ok is
 * false, or a success note followed by reopening settings.
 */
package xyz.evrivik.tv

import org.json.JSONObject

// Report the result back on the main thread.
internal class ActivateResult(private val o: JSONObject?, private val a: MainActivity) : () -> Unit {
    override fun invoke() {
        if (o == null) a.note("Couldn't reach the TV service. Try again.")
        else if (!o.optBoolean("ok")) a.note(o.optString("message"))
        else { a.note("Activated. The other TV moves on by itself in a few seconds." +
            (o.optString("warning").let { if (it.isNotEmpty()) " $it" else "" }))
            a.settingsOpen() }
    }
}
