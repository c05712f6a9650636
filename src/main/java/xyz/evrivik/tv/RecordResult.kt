/*
 * Turns the dvr/record answer into feedback: null shows a connection note, ok false shows the
 * service's message, a warning opens a dialog the user must dismiss, and anything else gives a
 * short note naming the program.
 */
package xyz.evrivik.tv

import android.app.AlertDialog
import org.json.JSONObject

// Report the result back on the main thread.
internal class RecordResult(private val res: JSONObject?, private val a: MainActivity, private val p: Prog) : () -> Unit {
    override fun invoke() {
        if (res == null) { a.note("Couldn't reach the TV service. Try again."); return }
        if (!res.optBoolean("ok")) { a.note(res.optString("message")); return }
        val warn = res.optString("warning")
        if (warn.isNotEmpty()) {
            AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Recording set")
                .setMessage(warn).setPositiveButton("OK", null).show()
        } else a.note("Recording set: " + p.t)
    }
}
