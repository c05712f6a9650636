/*
 * Fetches the movie or series categories for mode m, stores them and selects the first one. The
 * first list loads only if m is still showing. A failed fetch says so and stores nothing.
 */
package xyz.evrivik.tv

import org.json.JSONArray

internal class VodOpenLoad(private val api: Api, private val m: String, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val arr=try{JSONArray(api.playerApi("action" to (if(m=="movie")"get_vod_categories" else "get_series_categories")))}catch(e:Exception){null}
        val cats=if(arr==null)null else (0 until arr.length()).map{arr.getJSONObject(it)}.map{Cat(it.optString("category_id"),it.optString("category_name"))}
        activity.ui{ if(cats==null){if(activity.mode==m)activity.showRows(if(m=="movie")"Movies" else "Series","Couldn't load them - try again.",emptyList(),0);return@ui}
            activity.vodCats[m]=cats; activity.vodCi[m]=0; if(activity.mode==m)activity.vodList(m)}
    }
}
