/*
 * Stores programme descriptions keyed as channel id, "|", then row element 0, and repaints the
 * open guide.
 */
package xyz.evrivik.tv

import org.json.JSONArray

class GuideDescApply(private val arr: JSONArray?, private val activity: MainActivity, private val id: Long) : () -> Unit {
    override fun invoke() {
        if (arr != null) for (i in 0 until arr.length()) arr.optJSONArray(i)?.let {
            // Element 3 of each row is the text; non-array rows are skipped.
            activity.descs["$id|" + it.optLong(0)] = it.optString(3)
        }
        if (activity.guideOpen()) activity.guideView.invalidate()
    }
}
