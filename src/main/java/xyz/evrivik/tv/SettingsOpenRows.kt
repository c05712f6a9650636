/*
 * Turns the loaded device list and account into settings rows and shows them. Rows keep a fixed
 * order: add, one row per device, account, the activity's own setting rows, update, then sign out.
 */
package xyz.evrivik.tv

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Builds the settings rows from the loaded data and shows them. */
internal class SettingsOpenRows(private val activity: MainActivity, private val devices: JSONObject?, private val acct: JSONObject?) : () -> Unit {
    override fun invoke() {
        // Skips building when the activity is no longer in settings mode, so a late reply does not
        // replace another screen.
        if (activity.mode != "settings") return
        val rows = mutableListOf(Row("Add a TV", "type the 6-digit code another TV shows", "", "add"))
        val devs = devices?.optJSONArray("devices") ?: JSONArray()
        var i = 0
        while (i < devs.length()) {
            val d = devs.getJSONObject(i)
            val isThis = d.optString("mac") == Device.id(activity)
            // The label falls back to model, then to mac, whenever the earlier field is empty.
            val label = d.optString("label").ifEmpty { d.optString("model").ifEmpty { d.optString("mac") } }
            rows.add(Row("TV: $label${if (isThis) "  (this TV)" else ""}", d.optString("mac"), "", d))
            i++
        }
        if (acct != null) {
            val exp = acct.optString("exp_date")
            // exp_date is read as seconds, hence the multiply by 1000. A blank or non-numeric
            // value gives "no end date".
            val whenEnds = exp.toLongOrNull()?.let { "until " + SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(it * 1000)) } ?: "no end date"
            val desc = "${acct.optString("status")} \u00b7 ${acct.optString("max_connections")} streams \u00b7 $whenEnds"
            rows.add(Row("Account", desc, "", "acct"))
        }
        rows.addAll(activity.settingRows())
        rows.add(Row("Check for updates now", "this is version ${BuildConfig.VERSION_NAME}", "", "update"))
        // The sign-out hint appears only for a TV signed in by activation.
        rows.add(Row("Sign out", if (activity.store.byDevice) "this TV will need to be activated again" else "", "", "signout"))
        val note = devices?.optString("warning")
        // A warning in the devices reply takes the subtitle slot in place of this TV's device ID.
        if (!note.isNullOrEmpty()) activity.showRows("Settings", note, rows, 0)
        else activity.showRows("Settings", "Device ID of this TV: ${Device.id(activity)}", rows, 0)
    }
}
