/*
 * Fetches the movie or series categories for mode m, stores them and selects the first one. The
 * first list loads only if m is still showing.
 */
package xyz.evrivik.tv

import org.json.JSONArray

internal class VodOpenLoad(private val api: Api, private val m: String, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val arr=try{JSONArray(api.playerApi("action" to (if(m=="movie")"get_vod_categories" else "get_series_categories")))}catch(e:Exception){JSONArray()}
        val cats=(0 until arr.length()).map{arr.getJSONObject(it)}.map{Cat(it.optString("category_id"),it.optString("category_name"))}
        activity.ui{ activity.vodCats[m]=cats; activity.vodCi[m]=0; if(activity.mode==m)activity.vodList(m)}
    }
}
