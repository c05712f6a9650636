/*
 * Builds every request and stream address for the server from one username and password pair. app
 * and playerApi send the pair with the caller's parameters in a query string, and appPost sends
 * the same pairs as a form body. The stream URL builders put the encoded pair into the path
 * instead. JSON answers go through org.json, so a body that is not a JSON object throws.
 */
package xyz.evrivik.tv

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls to the server. Every request carries the username and password; stream URLs
 * carry them in the path.
 */
class Api(val user: String, val pass: String) {

    /**
     * Credentials always come first, so a caller parameter with the same name is sent after them
     * rather than replacing them.
     */
    private fun auth(): List<Pair<String, String>> = listOf("username" to user, "password" to pass)

    /**
     * Keys and values are both form-encoded, e.g. user "a b" becomes "username=a+b".
     */
    private fun qs(kv: List<Pair<String, String>>): String =
        (auth() + kv).joinToString("&") { "${enc(it.first)}=${enc(it.second)}" }

    /** GET /api/app/v1/<path>, answered as JSON. */
    fun app(path: String, vararg kv: Pair<String, String>): JSONObject =
        JSONObject(Http.get("$SERVER/api/app/v1/$path?${qs(kv.toList())}"))

    /** POST /api/app/v1/<path> as a form, answered as JSON. */
    fun appPost(path: String, vararg kv: Pair<String, String>): JSONObject =
        JSONObject(Http.post("$SERVER/api/app/v1/$path", auth() + kv.toList()))

    // GET /player_api.php with the credentials and the given parameters.
    fun playerApi(vararg kv: Pair<String, String>): String =
        Http.get("$SERVER/player_api.php?${qs(kv.toList())}")

    // Stream URLs -- credentials go in the path.
    private val u get() = enc(user)
    private val p get() = enc(pass)

    fun liveUrl(id: Long) = "$SERVER/live/$u/$p/$id.ts"
    fun shiftUrl(id: Long, start: Long) = "$SERVER/timeshift/$u/$p/1440/$start/$id.ts"
    /**
     * An empty extension falls back to mp4, e.g. movieUrl("7", "") ends in "/7.mp4".
     */
    fun movieUrl(id: String, ext: String) = "$SERVER/movie/$u/$p/$id.${ext.ifEmpty { "mp4" }}"
    fun episodeUrl(id: String, ext: String) = "$SERVER/series/$u/$p/$id.${ext.ifEmpty { "mp4" }}"

    /** The player API's "user_info" object, or an empty object when it is missing. */
    fun account(): JSONObject = JSONObject(playerApi()).optJSONObject("user_info") ?: JSONObject()
}

/*
 * Holds the server base address and the URL encoder shared by request building. It also parses
 * JSON answers into channel lists and guide maps, and missing arrays or objects give empty results
 * rather than errors.
 */
val SERVER: String get() = System.getProperty("tv.server") ?: "https://tv.streamhost.example"

/**
 * Form encoding turns spaces into "+" and percent-escapes reserved characters, always as UTF-8.
 */
fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

/**
 * Parse a channels answer into the list of group names and the channels
 * themselves.
 */
fun parseChannels(o: JSONObject): Pair<List<String>, List<Chan>> {
    val groups = ArrayList<String>()
    val ga = o.optJSONArray("groups") ?: JSONArray()
    for (i in 0 until ga.length()) groups.add(ga.optString(i))

    val chans = ArrayList<Chan>()
    val ca = o.optJSONArray("chans") ?: JSONArray()
    for (i in 0 until ca.length()) {
        // getJSONObject and getLong throw when an entry is not an object or has no numeric id,
        // while the other fields fall back to 0, an empty string or false.
        val c = ca.getJSONObject(i)
        chans.add(
            Chan(
                id = c.getLong("id"),
                n = c.optInt("n"),
                name = c.optString("name"),
                logo = c.optString("logo"),
                g = c.optInt("g"),
                free = c.optBoolean("free"),
                arch = c.optBoolean("arch"),
            )
        )
    }
    return groups to chans
}

/** Parse a guide answer (channel id string -> list of programmes). */
fun parseGuide(o: JSONObject): Map<Long, List<Prog>> {
    val out = HashMap<Long, List<Prog>>()
    val g = o.optJSONObject("g") ?: return out
    val keys = g.keys()
    while (keys.hasNext()) {
        val k = keys.next()
        val arr = g.optJSONArray(k) ?: continue
        val list = ArrayList<Prog>(arr.length())
        for (i in 0 until arr.length()) {
            val pr = arr.optJSONArray(i) ?: continue
            // Each programme is a three-slot array, e.g. [100, 200, "News"] gives Prog(100, 200,
            // "News"), and missing slots read as 0 or "".
            list.add(Prog(pr.optLong(0), pr.optLong(1), pr.optString(2)))
        }
        // A key that is not a whole number is dropped after its list is built.
        k.toLongOrNull()?.let { out[it] = list }
    }
    return out
}
