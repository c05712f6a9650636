/*
 * Turns what ProgDialogLoad fetched into a dialog after clearing the loading state. With nothing
 * to list it offers only Watch, which closes the panel and goes through guardTune; otherwise a
 * chosen row goes to progActions.
 */
package xyz.evrivik.tv

import android.app.AlertDialog
import org.json.JSONObject

// Lists the channel's programmes from six hours back; picking one opens its actions.
class ProgDialogShow(private val activity: MainActivity, private val progs: List<Prog>?,
                     private val chan: Chan, private val span: JSONObject?, private val index: Int) : () -> Unit {
    override fun invoke() {
        activity.loading(false)
        val all: List<Prog> = progs ?: emptyList()
        // Cutoff is now minus 21600: with now 100000, a programme ending at 78400 is dropped and
        // one ending at 78401 kept; only the first 30 survivors are listed.
        val shown: List<Prog> = all.filter { it.e > activity.now() - 21600 }.take(30)
        if (shown.isEmpty()) {
            AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(chan.name).setMessage("No guide information for this channel.")
                .setPositiveButton("Watch") { _, _ -> activity.closePanel(); activity.guardTune(index) }
                .setNegativeButton("Close", null).show()
        } else {
            val now: Long = activity.now()
            val first: Long = span?.optLong("first") ?: 0L
            // offset shifts first by local now minus the span's now: local 1000, span now 990,
            // first 500 gives 510.
            val offset: Long = if (span != null) now - span.optLong("now") else 0L
            val labels: Array<String> = shown.map { p ->
                activity.fmt(p.s) + "   " + p.t + (if (p.e > now && p.s <= now) "  (on now)" else "")
            }.toTypedArray()
            AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("${chan.n}  ${chan.name}")
                .setItems(labels) { _, which ->
                    activity.progActions(index, shown[which], if (first > 0) first + offset else 0L)
                }
                .setNegativeButton("Close", null).show()
        }
    }
}
