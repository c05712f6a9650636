/*
 * Fetches favourites and always posts LoadFavsApply, with null after any exception, so setFavs
 * runs even on failure.
 */
package xyz.evrivik.tv

import org.json.JSONObject

class LoadFavsLoad(private val api: Api, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val obj: JSONObject? = try {
            api.app("favs")
        } catch (e: Exception) {
            null
        }
        activity.ui(LoadFavsApply(activity, obj))
    }
}
