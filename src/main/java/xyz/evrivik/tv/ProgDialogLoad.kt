/*
 * Gathers a channel's programme list and its span, each independently optional, then posts both to
 * ProgDialogShow.
 */
package xyz.evrivik.tv

import org.json.JSONObject

class ProgDialogLoad(private val api: Api, private val chan: Chan, private val activity: MainActivity, private val index: Int) : () -> Unit {
    override fun invoke() {
        // Separate try blocks: a failed guide fetch must not lose the span,
        // nor the other way round.
        var progs: List<Prog>? = null
        try {
            // Only this channel's entry is kept from the parsed map; a missing one stays null.
            progs = parseGuide(api.app("guide", "ids" to chan.id.toString()))[chan.id]
        } catch (e: Exception) {
        }
        var span: JSONObject? = null
        try {
            span = api.app("span/" + chan.id)
        } catch (e: Exception) {
        }
        activity.ui(ProgDialogShow(activity, progs, chan, span, index))
    }
}
