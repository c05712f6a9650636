/*
 * Requests one channel's guide with d=1 and hands the rows found under that id in g to
 * GuideDescApply.
 */
package xyz.evrivik.tv

import org.json.JSONArray

class GuideDescLoad(private val api: Api, private val id: Long, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // If api.app throws, nothing is posted.
        val arr: JSONArray? = api.app("guide", "ids" to id.toString(), "d" to "1")
            .optJSONObject("g")?.optJSONArray(id.toString())
        activity.ui(GuideDescApply(arr, activity, id))
    }
}
