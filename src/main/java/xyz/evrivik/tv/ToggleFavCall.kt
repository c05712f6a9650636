/*
 * Adds or removes channel c in the account's favourites on the server, then replaces the local
 * favourites from the returned list or shows a retry note.
 */
package xyz.evrivik.tv

internal class ToggleFavCall(private val api: Api, private val add: Boolean, private val c: Chan, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val r=try{api.appPost("favs","do" to if(add)"add" else "remove","id" to c.id.toString())}catch(e:Exception){null}
        activity.ui{if(r?.optBoolean("ok")==true)activity.setFavs(r.optJSONArray("favs"))else activity.note("Couldn't save that to your account - try again.")}
    }
}
