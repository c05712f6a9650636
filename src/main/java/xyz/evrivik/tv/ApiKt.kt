/*
 * Holds the server base address and the URL encoder shared by request building. It also parses
 * JSON answers into channel lists and guide maps, and missing arrays or objects give empty results
 * rather than errors.
 */
@file:JvmName("ApiKt")

package xyz.evrivik.tv

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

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
