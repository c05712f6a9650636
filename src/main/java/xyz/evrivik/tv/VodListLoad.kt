/*
 * Fetches the movies or series in category c for mode m, then shows them as rows with a heading
 * and key hints. Each row keeps its source JSON object for later use. A failed fetch says so.
 */
package xyz.evrivik.tv

import org.json.JSONArray

internal class VodListLoad(private val api: Api, private val m: String, private val c: Cat, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val items=try{JSONArray(api.playerApi("action" to (if(m=="movie")"get_vod_streams" else "get_series"),"category_id" to c.id))}catch(e:Exception){null}
        val lst=if(items==null)emptyList() else (0 until items.length()).map{items.getJSONObject(it)}
        // Drops the result if the user has since opened another category or left mode m, so late
        // replies don't overwrite the screen.
        activity.ui{ if(activity.loadingWhat==m+c.id&&activity.mode==m){activity.vodItems=lst
            if(items==null){activity.showRows(activity.catHead(c.name,""),"Couldn't load them - try again.",emptyList(),0);return@ui}
            // With no year, the first four characters of releaseDate are used instead.
            val rows=lst.map{val y=it.optString("year").ifEmpty{it.optString("releaseDate").take(4)};Row(it.optString("name"),y,"",it)}
            activity.showRows(activity.catHead(c.name,"${rows.size}"+(if(m=="movie")" movies" else " shows")),"OK "+(if(m=="movie")"play" else "episodes")+"  ·  ◀ ▶ category  ·  movies and series don't use a stream",rows,0)}}
    }
}
