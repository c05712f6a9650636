// Stand-in for the TV service, for runs and tests here: state in memory, seeded from /tv-service.json.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the player API, the app API, the version file and the stream addresses the app calls.
 * Every answer is computed from the in-memory state and the real clock (epoch seconds).
 */
class TvService(port: Int = 0) {
    private class Chan(val id: Long, val n: Int, val name: String, val g: Int, val free: Boolean, val arch: Boolean, val sched: JSONArray)
    private class Dev(val mac: String, val label: String, val model: String, val user: String, val pass: String)
    private class Rec(val id: String, val ch: Chan, val title: String, val start: Long, var stop: Long,
                      val fixed: String?, val note: String, var keep: Boolean)
    private class Acct(val user: String, val pass: String, val status: String, val exp: Long, val maxConn: Int, val maxDevices: Int,
                       val favs: MutableList<Long>, val devices: MutableList<Dev>, val recs: MutableList<Rec>,
                       val limitHours: Int, val autoclean: Boolean)
    private class Stream(val id: String, val acct: Acct, val what: String, val where: String) { @Volatile var ended = false }
    private class Reply(val code: Int, val body: Any, val type: String = "application/json")

    private val data = JSONObject(TvService::class.java.getResource("/tv-service.json")!!.readText())
    private val lock = Any()
    private val rnd = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool = Executors.newCachedThreadPool()
    @Volatile private var running = true
    private var nextId = 0

    var versionCode: Int = data.getJSONObject("version").getInt("code")
    var versionName: String = data.getJSONObject("version").getString("name")
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private val groups = data.getJSONArray("groups")
    private val chans: Map<Long, Chan> = data.getJSONArray("channels").objs().associate {
        it.getLong("id") to Chan(it.getLong("id"), it.getInt("n"), it.getString("name"), it.getInt("g"), it.optBoolean("free"),
            it.optBoolean("arch"), data.getJSONObject("schedules").getJSONArray(it.getString("s")))
    }
    private val logins = HashMap<String, Pair<String, Acct>>()      // username -> password, account
    private val codes = HashMap<String, String>()                   // device id waiting -> its code
    private val models = HashMap<String, String>()                  // device id waiting -> its model
    private val streams = LinkedHashMap<String, Stream>()

    init {
        val t0 = now() / 3600 * 3600
        for (o in data.getJSONArray("accounts").objs()) {
            val dvr = o.getJSONObject("dvr")
            val a = Acct(o.getString("username"), o.getString("password"), o.getString("status"), t0 + o.getLong("exp_days") * 86400,
                o.getInt("max_connections"), o.getInt("max_devices"), o.getJSONArray("favs").let { f -> MutableList(f.length()) { f.getLong(it) } },
                ArrayList(), ArrayList(), dvr.getInt("limit_hours"), dvr.getBoolean("autoclean"))
            logins[a.user] = a.pass to a
            for (d in o.getJSONArray("devices").objs()) link(a, d.getString("mac"), d.getString("label"), d.getString("model"))
            for (r in dvr.getJSONArray("recordings").objs()) {
                val start = t0 + r.getLong("at") * 60
                a.recs.add(Rec(newId("r"), chans.getValue(r.getLong("ch")), r.getString("title"), start, start + r.getLong("min") * 60,
                    r.optString("status").ifEmpty { null }, r.optString("note"), r.getBoolean("keep")))
            }
        }
        server.createContext("/") { ex -> handle(ex) }
        server.executor = pool
    }

    fun start(): TvService { server.start(); return this }

    fun stop() { running = false; server.stop(0); pool.shutdownNow() }

    // ---- helpers ----
    private fun now() = System.currentTimeMillis() / 1000
    private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
    private fun JSONObject.keyList() = keys().asSequence().toList()
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun newId(prefix: String) = prefix + (++nextId)
    private fun json(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    private fun ok(vararg kv: Pair<String, Any?>) = Reply(200, json("ok" to true, *kv))
    private fun no(msg: String) = Reply(200, json("ok" to false, "message" to msg))

    private fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }
        .map { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
        .groupBy({ it.first }, { it.second }).mapValues { it.value.first() }   // the first of a repeated name wins

    private fun who(user: String?, pass: String?): Acct? = logins[user]?.takeIf { it.first == pass }?.second
    private fun status(a: Acct) = if (a.exp <= now()) "Expired" else a.status
    private fun active(a: Acct?) = a != null && status(a) == "Active"

    private fun link(a: Acct, mac: String, label: String, model: String): Dev {
        var user: String
        do user = "tv%06d".format(rnd.nextInt(1_000_000)) while (user in logins)
        val d = Dev(mac, label, model, user, "%08x".format(rnd.nextInt()))
        a.devices.add(d); logins[d.user] = d.pass to a
        return d
    }

    private fun userInfo(a: Acct?): JSONObject {
        if (a == null) return json("auth" to 0, "status" to "", "reason" to 1, "message" to "That username or password isn't right.")
        val st = status(a)
        val o = json("auth" to if (st == "Active") 1 else 0, "status" to st, "exp_date" to a.exp.toString(), "max_connections" to a.maxConn)
        if (st == "Expired") o.put("reason", 2).put("message", "This account has expired. Renew it to keep watching.")
        else if (st != "Active") o.put("reason", 1).put("message", "This account is ${st.lowercase()}.")
        return o
    }

    private fun refused(a: Acct?) = Reply(401, json("ok" to false, "message" to userInfo(a).getString("message")))

    /** Programmes of [c] overlapping [from, to): the schedule cycle laid end to end from the epoch (a UTC midnight). */
    private fun progs(c: Chan, from: Long, to: Long): List<JSONArray> {
        val cycle = (0 until c.sched.length()).sumOf { c.sched.getJSONArray(it).getLong(1) * 60 }
        val out = ArrayList<JSONArray>()
        var t = from - Math.floorMod(from, cycle)
        while (t < to) for (i in 0 until c.sched.length()) {
            val e = c.sched.getJSONArray(i); val end = t + e.getLong(1) * 60
            if (end > from && t < to) out.add(JSONArray().put(t).put(end).put(e.getString(0)).put(e.getString(2)))
            t = end
        }
        return out
    }

    private fun recStatus(r: Rec, now: Long) = r.fixed ?: when { now < r.start -> "scheduled"; now < r.stop -> "recording"; else -> "done" }
    private fun recorded(a: Acct, now: Long) = a.recs.filter { recStatus(it, now) in setOf("done", "recording") }
        .sumOf { (minOf(it.stop, now) - it.start) / 3600.0 }
    private fun planned(a: Acct, now: Long) = a.recs.filter { recStatus(it, now) in setOf("done", "recording", "scheduled") }
        .sumOf { (it.stop - it.start) / 3600.0 }

    // ---- dispatch ----
    private fun handle(ex: HttpExchange) {
        try {
            val parts = ex.requestURI.rawPath.split('/').drop(1)
            if (parts.size >= 4 && parts[0] in setOf("live", "timeshift")) { live(ex, parts); return }
            val p = form(ex.requestURI.rawQuery) + form(ex.requestBody.readBytes().decodeToString())
            send(ex, synchronized(lock) { route(ex, parts, p) })
        } catch (e: Exception) {
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally { ex.close() }
    }

    private fun send(ex: HttpExchange, r: Reply) {
        val bytes = if (r.body is ByteArray) r.body else r.body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange, parts: List<String>, p: Map<String, String>): Reply {
        val path = parts.joinToString("/")
        return when {
            path == "player_api.php" -> playerApi(p)
            path == "api/app/v1/activate" -> activate(p)
            path.startsWith("api/app/v1/") -> {
                val a = who(p["username"], p["password"])
                if (!active(a)) refused(a) else app(a!!, path.removePrefix("api/app/v1/"), ex.requestMethod == "POST", p)
            }
            path == "app/version.json" -> Reply(200, json("version_code" to versionCode, "version_name" to versionName,
                "notes" to data.getJSONObject("version").getString("notes"), "url" to "$url/app/fptv.apk"))
            // This stub answers with a short text body rather than an installable package, so an
            // update download here never gives the TV something to install.
            path == "app/fptv.apk" -> Reply(200, "stand-in package $versionName, not installable\n".toByteArray(), "application/octet-stream")
            parts.size == 4 && parts[0] in setOf("movie", "series", "dvr") -> media(parts)
            else -> Reply(404, json("ok" to false, "message" to "Not found."))
        }
    }

    private fun playerApi(p: Map<String, String>): Reply {
        val a = who(p["username"], p["password"])
        val action = p["action"] ?: return Reply(200, json("user_info" to userInfo(a)))
        if (!active(a)) return refused(a)
        val cats = data.getJSONArray(if (action in setOf("get_vod_categories", "get_vod_streams")) "vod" else "series").objs()
        val inCat = { cats.filter { it.getString("category_id") == p["category_id"] }.flatMap { c ->
            c.getJSONArray("items").objs().map { JSONObject(it.toString()).put("category_id", c.getString("category_id")) } } }
        return Reply(200, when (action) {
            "get_vod_categories", "get_series_categories" ->
                JSONArray(cats.map { json("category_id" to it.getString("category_id"), "category_name" to it.getString("category_name")) })
            "get_vod_streams" -> JSONArray(inCat())
            "get_series" -> JSONArray(inCat().map { json("series_id" to it.getLong("series_id"), "name" to it.getString("name"),
                "year" to it.getString("year"), "category_id" to it.getString("category_id")) })
            "get_series_info" -> {
                val s = items("series").find { it.getLong("series_id").toString() == p["series_id"] }
                    ?: return Reply(404, json("ok" to false, "message" to "There's no such show."))
                val seasons = s.getJSONObject("seasons")
                json("info" to json("name" to s.getString("name"), "year" to s.getString("year")),
                    "episodes" to JSONObject(seasons.keyList().associateWith { k -> val ts = seasons.getJSONArray(k)
                        JSONArray((0 until ts.length()).map { i -> json("id" to episodeId(s, k, i), "episode_num" to i + 1,
                            "title" to ts.getString(i), "season" to k.toInt(), "container_extension" to s.getString("ext")) })
                    }))
            }
            else -> return Reply(400, json("ok" to false, "message" to "Unknown action."))
        })
    }

    private fun items(kind: String) = data.getJSONArray(kind).objs().flatMap { it.getJSONArray("items").objs() }

    private fun episodeId(s: JSONObject, season: String, i: Int) = "%d%02d%02d".format(s.getLong("series_id"), season.toInt(), i + 1)

    private fun app(a: Acct, path: String, post: Boolean, p: Map<String, String>): Reply {
        val now = now()
        val id = p["id"].orEmpty()
        return when (path) {
            "config" -> Reply(200, data.getJSONObject("config"))
            "channels" -> Reply(200, json("groups" to groups, "chans" to JSONArray(chans.values.map {
                json("id" to it.id, "n" to it.n, "name" to it.name, "logo" to "", "g" to it.g, "free" to it.free, "arch" to it.arch) })))
            "favs" -> {
                if (!post) return Reply(200, json("favs" to JSONArray(a.favs)))
                val ch = id.toLongOrNull()?.let { chans[it] } ?: return no("There's no such channel.")
                when (p["do"]) {
                    "add" -> if (ch.id !in a.favs) a.favs.add(ch.id)
                    "remove" -> a.favs.remove(ch.id)
                    else -> return no("Say add or remove.")
                }
                ok("favs" to JSONArray(a.favs))
            }
            "streams" -> {
                val mine = streams.values.filter { it.acct === a }
                Reply(200, json("free" to a.maxConn - mine.size,
                    "list" to JSONArray(mine.map { json("id" to it.id, "what" to it.what, "where" to it.where) })))
            }
            "streams/stop" -> {
                val s = streams[id]?.takeIf { it.acct === a } ?: return no("That stream isn't running any more.")
                s.ended = true; streams.remove(id); ok()
            }
            "guide" -> {
                val g = JSONObject()
                for (cid in p["ids"].orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }) {
                    val c = chans[cid] ?: continue
                    g.put(cid.toString(), JSONArray(progs(c, now - 86400, now + 86400).onEach { if (p["d"] != "1") it.remove(3) }))
                }
                Reply(200, json("g" to g))
            }
            "dvr" -> Reply(200, json("used_hours" to recorded(a, now), "limit_hours" to a.limitHours, "autoclean" to a.autoclean,
                "recordings" to JSONArray(a.recs.sortedByDescending { it.start }.map {
                    json("id" to it.id, "title" to it.title, "channel" to it.ch.name, "start" to it.start, "stop" to it.stop,
                        "status" to recStatus(it, now), "note" to it.note, "keep" to it.keep,
                        "url" to "$url/dvr/${enc(p["username"]!!)}/${enc(p["password"]!!)}/${it.id}.ts")
                })))
            "dvr/record" -> record(a, p, now)
            "dvr/keep", "dvr/stop", "dvr/delete" -> {
                val r = a.recs.find { it.id == id } ?: return no("There's no such recording.")
                when (path) {
                    "dvr/keep" -> r.keep = p["keep"] == "1"
                    "dvr/stop" -> if (recStatus(r, now) == "recording") r.stop = now else return no("That recording isn't running.")
                    else -> a.recs.remove(r)
                }
                ok()
            }
            "devices" -> if (post) devices(a, p) else Reply(200, json("devices" to JSONArray(a.devices.map {
                json("mac" to it.mac, "label" to it.label, "model" to it.model) }), "warning" to fullNote(a)))
            else -> when {
                path.startsWith("span/") -> {
                    val c = path.removePrefix("span/").toLongOrNull()?.let { chans[it] } ?: return no("There's no such channel.")
                    val first = if (!c.arch) 0 else progs(c, now - 86400, now).map { it.getLong(0) }.first { it >= now - 86400 }
                    Reply(200, json("first" to first, "now" to now))
                }
                else -> Reply(404, json("ok" to false, "message" to "Not found."))
            }
        }
    }

    private fun fullNote(a: Acct) =
        if (a.devices.size >= a.maxDevices) "This account has all ${a.maxDevices} of its TVs. Remove one to add another." else null

    private fun record(a: Acct, p: Map<String, String>, now: Long): Reply {
        val ch = p["ch_id"]?.toLongOrNull()?.let { chans[it] } ?: return no("There's no such channel.")
        val start = p["start"]?.toLongOrNull() ?: 0; val stop = p["stop"]?.toLongOrNull() ?: 0
        if (stop <= now) return no("That programme has already ended.")
        if (stop <= start) return no("That programme has no length.")
        val need = (stop - start) / 3600.0
        val deleted = ArrayList<String>()
        while (planned(a, now) + need > a.limitHours) {
            if (!a.autoclean) return no("That would go past your ${a.limitHours} hours of recordings. Delete some first.")
            val old = a.recs.filter { !it.keep && recStatus(it, now) == "done" }.minByOrNull { it.start }
                ?: return no("There's no room for that: every finished recording is protected.")
            a.recs.remove(old); deleted.add(old.title)
        }
        a.recs.add(Rec(newId("r"), ch, p["title"].orEmpty(), start, stop, null, "", false))
        return if (deleted.isEmpty()) ok()
        else ok("warning" to "Your recordings were full, so the oldest unprotected one was deleted: ${deleted.joinToString(", ")}.")
    }

    private fun devices(a: Acct, p: Map<String, String>): Reply {
        val mac = p["mac"].orEmpty()
        return when (p["do"]) {
            "add" -> {
                val dev = codes.entries.find { it.value == mac }?.key
                    ?: return no("No TV is showing that code. Check the code and try again.")
                if (a.devices.size >= a.maxDevices) return no("This account already has all ${a.maxDevices} of its TVs. Remove one first.")
                link(a, dev, "", models.remove(dev).orEmpty()); codes.remove(dev)
                ok("warning" to fullNote(a)?.let { "That was the last TV this account allows." })
            }
            "remove" -> {
                val d = a.devices.find { it.mac == mac } ?: return no("That TV isn't on this account.")
                a.devices.remove(d); logins.remove(d.user); ok()
            }
            else -> no("Say add or remove.")
        }
    }

    private fun activate(p: Map<String, String>): Reply {
        val id = p["id"].orEmpty()
        if (id.isEmpty()) return Reply(400, json("status" to "error", "message" to "No device id."))
        val blocked = data.getJSONObject("blocked").optString(id)
        if (blocked.isNotEmpty()) return Reply(200, json("status" to "blocked", "message" to blocked))
        for (a in logins.values.map { it.second }.distinct()) {
            val d = a.devices.find { it.mac == id } ?: continue
            return if (!active(a)) Reply(200, json("status" to "locked",
                "message" to "The account this TV belongs to is ${status(a).lowercase()}. Renew it, or remove this TV from it."))
            else Reply(200, json("status" to "ok", "username" to d.user, "password" to d.pass))
        }
        val code = codes.getOrPut(id) {
            var c = 100000 + Math.floorMod(id.hashCode(), 900000)
            while ("$c" in codes.values) c = 100000 + (c - 99999) % 900000
            "$c"
        }
        models[id] = p["model"].orEmpty()
        return Reply(200, json("status" to "waiting", "code" to code))
    }

    private fun media(parts: List<String>): Reply {
        val a = who(dec(parts[1]), dec(parts[2]))
        if (!active(a)) return refused(a)
        val id = parts[3].substringBefore('.')
        val found = when (parts[0]) {
            "movie" -> items("vod").any { it.getLong("stream_id").toString() == id }
            "series" -> items("series").any { s -> s.getJSONObject("seasons").let { ss ->
                ss.keyList().any { k -> (0 until ss.getJSONArray(k).length()).any { episodeId(s, k, it) == id } } } }
            else -> a!!.recs.any { it.id == id && recStatus(it, now()) in setOf("done", "recording") }
        }
        return if (found) Reply(200, packets(8), "video/mp2t") else Reply(404, json("ok" to false, "message" to "Nothing to play there."))
    }

    /**
     * Each 188-byte packet has only the 0x47 sync byte and zeros. The framing is that of an MPEG
     * transport stream, but the packets carry no audio or video.
     */
    private fun packets(n: Int) = ByteArray(188 * n).also { b -> for (i in 0 until n) b[i * 188] = 0x47 }

    /** /live/u/p/<id>.ts and /timeshift/u/p/<minutes>/<start>/<id>.ts: a stream in use while the connection is open. */
    private fun live(ex: HttpExchange, parts: List<String>) {
        val refuse = { code: Int, msg: String -> send(ex, Reply(code, json("ok" to false, "message" to msg))) }
        var s: Stream? = null
        synchronized(lock) {
            val a = who(dec(parts[1]), dec(parts[2]))
            if (!active(a)) return send(ex, refused(a))
            val c = parts.last().substringBefore('.').toLongOrNull()?.let { chans[it] }
            if (c == null || (parts[0] == "timeshift" && !c.arch)) return refuse(404, "There's no such channel.")
            if (!c.free) {
                if (streams.values.count { it.acct === a } >= a!!.maxConn)
                    return refuse(403, "All ${a.maxConn} streams of this account are in use.")
                val where = "${ex.remoteAddress.address.hostAddress} ${ex.requestHeaders.getFirst("User-Agent").orEmpty()}".trim()
                s = Stream(newId("s"), a, c.name, where).also { streams[it.id] = it }
            }
        }
        try {
            ex.responseHeaders.set("Content-Type", "video/mp2t")
            ex.sendResponseHeaders(200, 0)
            val chunk = packets(7)
            while (running && s?.ended != true) { ex.responseBody.write(chunk); ex.responseBody.flush(); Thread.sleep(200) }
        } catch (e: Exception) {
        } finally { synchronized(lock) { s?.let { streams.remove(it.id) } } }
    }
}

fun main(args: Array<String>) {
    println(TvService(args.firstOrNull()?.toInt() ?: 8080).start().url)
}
