/*
 * Success needs ok to be true in the reply; a null reply or a missing ok gives the retry note.
 */
package xyz.evrivik.tv

import org.json.JSONObject

// Reports the result of a delete and refreshes the recordings list.
class RecDeleteDone(private val activity: MainActivity, private val obj: JSONObject?) : () -> Unit {
    override fun invoke() { activity.note(if (obj?.optBoolean("ok") == true) "Deleted." else "Couldn't delete that - try again."); activity.recOpen() }
}
