/*
 * Hands the favs array to setFavs, or null when the fetch failed or lacked it.
 */
package xyz.evrivik.tv

import org.json.JSONObject

class LoadFavsApply(private val activity: MainActivity, private val obj: JSONObject?) : () -> Unit {
    override fun invoke() { activity.setFavs(obj?.optJSONArray("favs")) }
}
