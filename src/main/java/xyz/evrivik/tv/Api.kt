/*
 * Builds every request and stream address for the server from one username and password pair. app
 * and playerApi send the pair with the caller's parameters in a query string, and appPost sends
 * the same pairs as a form body. The stream URL builders put the encoded pair into the path
 * instead. JSON answers go through org.json, so a body that is not a JSON object throws.
 */
package xyz.evrivik.tv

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
