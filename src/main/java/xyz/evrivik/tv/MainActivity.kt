/*
 * Holds the label for the favourites category, which begins with a star character, and the
 * activity that joins the app's parts: the player, the channel panel and its screens, the guide,
 * the covers for activation, sign-in and errors, and the upkeep while it runs.
 */
package xyz.evrivik.tv

import android.app.Activity
import android.app.AlertDialog
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

const val FAV = "\u2605 Favorites"

class MainActivity : Activity(), RowHost, GuideHost {
    val main = Handler(Looper.getMainLooper())
    lateinit var store: Store
    var api: Api? = null
    lateinit var updater: Updater
    val player = MediaPlayer()
    /** What plays: "live", "shift", "vod" or "". */
    var kind = ""
    /** The panel's screen: "live", "rec", "movie", "series", "settings"; "guide" while the guide is open. */
    var mode = "live"
    var groups: List<String> = emptyList()
    var chans: List<Chan> = emptyList()
    var cats: List<String> = emptyList()
    var gi = 0
    /** Indices into chans of the category shown. */
    var view: List<Int> = emptyList()
    var cur = -1
    var last = -1
    val guide: MutableMap<Long, List<Prog>> = HashMap()
    /** Programme descriptions keyed "id|start". */
    val descs: MutableMap<String, String> = HashMap()
    var spanCache: Pair<Long, JSONObject>? = null
    var spanFor = 0L
    val vodCats = HashMap<String, List<Cat>>()
    val vodCi = HashMap<String, Int>()
    var vodItems: List<JSONObject> = emptyList()
    var loadingWhat = ""
    var idleHours = 6
    var chansLoaded = 0L
    var guideSwept = 0L
    var seenAuth = false
    var pollActivate = false
    var autoclean = false
    lateinit var guideView: GuideView
    lateinit var banner: TextView

    private var favs: List<Long> = emptyList()
    private val asked = HashSet<Long>()
    private val descAsked = HashSet<Long>()
    /** The title of what plays, for the banner of "shift" and "vod". */
    private var playTitle = ""
    private var digits = ""
    private var lastKey = 0L
    private lateinit var root: FrameLayout
    private lateinit var surface: SurfaceView
    private lateinit var pipBack: PipBack
    private lateinit var panel: LinearLayout
    private lateinit var head: TextView
    private lateinit var sub: TextView
    private lateinit var list: RecyclerView
    private lateinit var adapter: RowAdapter
    private lateinit var center: TextView
    private lateinit var loadingView: TextView
    private lateinit var cover: LinearLayout

    private val hideBanner = Runnable { banner.visibility = View.GONE }
    private val tick = object : Runnable { override fun run() { upkeep(); main.postDelayed(this, 60_000) } }
    private val digitsGo = Runnable {
        val n = digits.toIntOrNull(); digits = ""; centerHide("num")
        val i = chans.indexOfFirst { it.n == n }
        if (i >= 0) guardTune(i) else note("There's no channel $n.")
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun text(size: Float, color: Int = 0xFFFFFFFF.toInt()) = TextView(this).apply { textSize = size; setTextColor(color) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = Store(this)
        updater = Updater(this, ::bg, ::ui, ::note)
        lastKey = now()
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        guideView = GuideView(this, this).apply { visibility = View.GONE }
        pipBack = PipBack(this, guideView) { if (kind.isEmpty()) 1f else 0.92f }.apply { visibility = View.GONE }
        surface = SurfaceView(this)
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(h: SurfaceHolder) = player.setDisplay(h)
            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, ht: Int) {}
            override fun surfaceDestroyed(h: SurfaceHolder) {}
        })
        banner = text(18f).apply { setBackgroundColor(PANEL); setPadding(dp(24), dp(12), dp(24), dp(12)); visibility = View.GONE }
        head = text(20f); sub = text(14f, MUTED)
        adapter = RowAdapter(this, resources.displayMetrics.density)
        list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@MainActivity); adapter = this@MainActivity.adapter }
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(PANEL); setPadding(dp(16), dp(16), dp(16), dp(16)); visibility = View.GONE
            addView(head); addView(sub); addView(list, LinearLayout.LayoutParams(match, 0, 1f))
        }
        center = text(22f).apply { setBackgroundColor(PANEL); setPadding(dp(24), dp(16), dp(24), dp(16)); visibility = View.GONE }
        loadingView = text(18f, MUTED).apply { text = "Loading..."; visibility = View.GONE }
        cover = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setBackgroundColor(0xFF0A101E.toInt())
            setPadding(dp(64), dp(32), dp(64), dp(32)); visibility = View.GONE
        }
        root.addView(pipBack, FrameLayout.LayoutParams(match, match))
        root.addView(surface, FrameLayout.LayoutParams(match, match))
        root.addView(banner, FrameLayout.LayoutParams(match, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        root.addView(panel, FrameLayout.LayoutParams(dp(560), match, Gravity.START))
        root.addView(guideView, FrameLayout.LayoutParams(match, match))
        root.addView(center, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        root.addView(loadingView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        root.addView(cover, FrameLayout.LayoutParams(match, match))
        setContentView(root)
        startTv()
    }

    override fun onDestroy() {
        pollActivate = false; main.removeCallbacksAndMessages(null); player.release()
        super.onDestroy()
    }

    // Threads: the main looper and workers.
    fun ui(f: () -> Unit) { main.post { f() } }

    fun bg(f: () -> Unit) { Thread { try { f() } catch (e: Exception) { } }.start() }

    /** Epoch seconds. */
    fun now(): Long = System.currentTimeMillis() / 1000

    fun fmt(t: Long): String = SimpleDateFormat("h:mm a", Locale.US).format(Date(t * 1000))

    // Screens.
    fun loading(on: Boolean) { loadingView.visibility = if (on) View.VISIBLE else View.GONE }

    fun note(text: String) { Toast.makeText(this, text, Toast.LENGTH_LONG).show() }

    private fun button(label: String, f: () -> Unit) = Button(this).apply { text = label; setOnClickListener { f() } }

    private fun showCover(vararg vs: View) {
        closeCover(); closePanel(); closeGuide(); loading(false)
        for (v in vs) cover.addView(v, LinearLayout.LayoutParams(dp(520), ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        cover.visibility = View.VISIBLE
        vs.firstOrNull { it.isFocusable }?.requestFocus()
    }

    fun closeCover() { pollActivate = false; cover.removeAllViews(); cover.visibility = View.GONE }

    fun message(text: String, error: Boolean) {
        val t = text(20f).apply { this.text = text }
        val out = button("Sign out") { MessageSignOut(this)() }
        if (error) showCover(t, button("Try again") { MessageRestart(this)() }, out) else showCover(t, out)
    }

    /** Shows [text] as an error cover, or nothing and null when it is empty. */
    fun openError(text: String, retry: Boolean): Unit? {
        loading(false)
        return if (text.isEmpty()) null else message(text, retry)
    }

    fun showActivation(msg: String) {
        val code = text(48f, GOLD).apply { text = "\u2026" }
        val m = text(15f, MUTED)
        showCover(text(24f).apply { text = "Activate this TV" },
            text(17f).apply { text = msg.ifEmpty { "On a TV that's signed in, open Settings, choose Add a TV and type this code:" } },
            code, m, button("Sign in with a username and password") { ShowActivationShowLogin(this)() })
        pollActivate = true
        showActivationPoll(code, m)
    }

    fun showActivationPoll(codeView: TextView, msgView: TextView) {
        // A screen that was closed or replaced ends its own loop.
        if (pollActivate && codeView.parent == cover) bg(ShowActivationPoll(this, codeView, msgView))
    }

    fun showLogin() {
        val u = EditText(this).apply { hint = "Username"; inputType = InputType.TYPE_CLASS_TEXT }
        val p = EditText(this).apply { hint = "Password"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val err = text(15f, GOLD)
        showCover(text(24f).apply { text = "Sign in" }, u, p, err,
            button("Sign in") { ShowLoginSubmit(u, p, err, this)() }, button("Activate with a code instead") { ShowLoginActivate(this)() })
    }

    fun centerHide(tag: String) { if (center.tag == tag) center.visibility = View.GONE }

    private fun centerShow(tag: String, s: String) { center.tag = tag; center.text = s; center.visibility = View.VISIBLE }

    fun showRows(head: String, sub: String, rows: List<Row>, focus: Int) {
        this.head.text = head; this.sub.text = sub
        adapter.rows = rows
        panel.visibility = View.VISIBLE
        list.scrollToPosition(focus)
        list.post { (list.findViewHolderForAdapterPosition(focus)?.itemView ?: list).requestFocus() }
    }

    fun panelOpen() = panel.visibility == View.VISIBLE

    fun closePanel() { panel.visibility = View.GONE }

    fun refreshRows() { adapter.update(chanRows()) }

    fun catHead(name: String, count: String) = "\u25C0  $name  \u25B6     $count"

    fun guideOpen() = guideView.visibility == View.VISIBLE

    private fun openGuide() {
        closePanel(); banner.visibility = View.GONE; mode = "guide"
        guideView.setChans(chans); guideView.setCats(cats); guideView.ci = gi; guideView.setRows(view)
        pipBack.visibility = View.VISIBLE; guideView.visibility = View.VISIBLE
        surface.layoutParams = FrameLayout.LayoutParams((root.width * GuideView.PIP_W).toInt(), (root.height * GuideView.HEAD_H).toInt(), Gravity.TOP or Gravity.END)
        guideView.requestFocus()
    }

    fun closeGuide() {
        if (!guideOpen()) return
        guideView.visibility = View.GONE; pipBack.visibility = View.GONE; mode = "live"
        surface.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun drawBanner() {
        val c = chans.getOrNull(cur)
        banner.text = if (kind == "live" && c != null) {
            val g = guide[c.id].orEmpty(); val t = now(); val k = g.indexOfFirst { it.s <= t && it.e > t }
            "${c.n}  ${c.name}" + (g.getOrNull(k)?.let { "\nNow   ${fmt(it.s)}  ${it.t}" } ?: "") +
                (if (k >= 0) g.getOrNull(k + 1)?.let { "\nNext  ${fmt(it.s)}  ${it.t}" } ?: "" else "")
        } else playTitle
        banner.visibility = View.VISIBLE
        main.removeCallbacks(hideBanner); main.postDelayed(hideBanner, 5000)
    }

    // TV.
    fun startTv() {
        if (!store.acctReady) { showActivation(""); return }
        val a = Api(store.user, store.pass)
        api = a
        loading(true); timeCheck(true)
        bg(StartTvLoad(a, this))
    }

    fun buildCats(): List<String> = listOf("All", FAV) + groups

    fun filter() {
        val cat = cats.getOrNull(gi)
        view = when (cat) {
            null, "All" -> chans.indices.toList()
            FAV -> {
                val pos = HashMap<Long, Int>(); favs.forEachIndexed { k, id -> pos[id] = k }
                chans.indices.filter { pos.containsKey(chans[it].id) }.sortedWith(ChanPositionComparator(pos, this))
            }
            else -> chans.indices.filter { groups.getOrNull(chans[it].g) == cat }
        }
    }

    /** The lowest-numbered channel, or -1 with none. */
    fun firstChannel(): Int = chans.indices.minByOrNull { chans[it].n } ?: -1

    fun loadFavs() { api?.let { bg(LoadFavsLoad(it, this)) } }

    fun setFavs(arr: JSONArray?) {
        if (arr != null) favs = (0 until arr.length()).map { arr.optLong(it) }
        if (cats.getOrNull(gi) == FAV) filter()
        if (panelOpen() && mode == "live") refreshRows()
        if (guideOpen()) { guideView.setRows(view); guideView.invalidate() }
    }

    fun guardTune(i: Int) {
        val c = chans.getOrNull(i) ?: return
        val a = api ?: return
        if (c.free) tune(i) else bg(GuardTuneLoad(a, this, i))
    }

    private fun play(url: String) {
        try {
            player.reset(); player.setDataSource(url)
            player.setOnPreparedListener { it.start() }
            player.prepareAsync()
        } catch (e: Exception) { note("That won't play right now. Try again in a moment.") }
    }

    fun tune(i: Int) {
        val c = chans.getOrNull(i) ?: return
        val a = api ?: return
        if (i != cur) last = cur
        cur = i; store.lastChannel = c.id
        if (store.idleStopped) { store.idleStopped = false; centerHide("idle") }
        play(a.liveUrl(c.id)); kind = "live"
        guideNeed(listOf(c.id))
        drawBanner()
    }

    fun fullDialog(streams: JSONObject, list: JSONArray, i: Int) {
        val items = (0 until list.length()).map { list.getJSONObject(it) }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("All ${streams.optInt("free") + items.size} of your streams are in use. Stop one to watch ${chans.getOrNull(i)?.name ?: ""}:")
            .setItems(items.map { it.optString("what") + "  \u00B7  " + it.optString("where") }.toTypedArray()) { _, w ->
                val a = api ?: return@setItems
                loading(true); bg(StopStreamCall(a, items[w].optString("id"), this, i))
            }
            .setNegativeButton("Cancel", null).show()
    }

    fun idleStop() {
        if (kind.isNotEmpty()) player.stop() // stop() throws on a player that was never started
        kind = ""
        store.idleStopped = true
        banner.visibility = View.GONE
        centerShow("idle", "Stopped after $idleHours hours without a key. Press OK to keep watching.")
    }

    /** Starts or stops the once-a-minute upkeep. */
    fun timeCheck(on: Boolean) { main.removeCallbacks(tick); if (on) main.postDelayed(tick, 60_000) }

    private fun upkeep() {
        val a = api ?: return
        val t = now()
        if (t - chansLoaded > store.chanHours * 3600L) { chansLoaded = t; bg(ChannelsLoad(a, this)) }
        if (t - guideSwept > store.guideMin * 60L) {
            guideSwept = t; guide.clear(); asked.clear()
            chans.getOrNull(cur)?.let { guideNeed(listOf(it.id)) }
            if (guideOpen()) guideView.invalidate()
            if (panelOpen() && mode == "live") guideNeed(view.map { chans[it].id })
        }
        bg(CheckStillOn(a, this))
        if (t - store.lastUpdateCheck > store.updHours * 3600L) { store.lastUpdateCheck = t; updater.check(true) }
        if (kind == "live" && t - lastKey > idleHours * 3600L) idleStop()
    }

    fun progActions(i: Int, p: Prog, first: Long) {
        val c = chans.getOrNull(i) ?: return
        val a = api ?: return
        val t = now()
        val arch = c.arch && first in 1..p.s
        val acts = ArrayList<Pair<String, () -> Unit>>()
        val shift = { closePanel(); closeGuide(); play(a.shiftUrl(c.id, p.s)); kind = "shift"; playTitle = p.t; drawBanner() }
        if (p.s <= t && p.e > t) {
            acts.add("Watch" to { closePanel(); closeGuide(); guardTune(i) })
            if (arch) acts.add("Watch from the start" to shift)
        } else if (p.e <= t && arch) acts.add("Watch" to shift)
        if (p.e > t) acts.add("Record" to { bg(RecordRequest(a, c, p, this)) })
        if (acts.isEmpty()) { note("That programme has ended and isn't in the archive."); return }
        choose("${fmt(p.s)}  ${p.t}", acts)
    }

    /** A dialog listing [acts] by name; a pick runs it. */
    private fun choose(title: String, acts: List<Pair<String, () -> Unit>>) {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(title)
            .setItems(acts.map { it.first }.toTypedArray()) { _, w -> acts[w].second() }
            .setNegativeButton("Close", null).show()
    }

    fun playVod(url: String, title: String) {
        closePanel(); closeGuide()
        play(url); kind = "vod"; playTitle = title
        drawBanner()
    }

    private fun openChannels() {
        mode = "live"; filter()
        showRows(catHead(cats.getOrElse(gi) { "" }, "${view.size} channels"),
            "OK watch  \u00B7  \u25C0 \u25B6 category  \u00B7  MENU programmes  \u00B7  YELLOW favourite  \u00B7  GUIDE grid",
            chanRows(), view.indexOf(cur).coerceAtLeast(0))
    }

    private fun chanRows() = view.map { i ->
        val c = chans[i]; val t = now()
        Row((if (isFav(c.id)) "\u2605 " else "") + c.name, guide[c.id]?.firstOrNull { it.s <= t && it.e > t }?.t ?: "", "${c.n}", i, i == cur)
    }

    fun recOpen() {
        val a = api ?: return
        mode = "rec"; showRows("Your recordings", "Loading...", emptyList(), 0)
        bg(RecordingsLoad(a, this))
    }

    private fun vodOpen(m: String) {
        val a = api ?: return
        mode = m
        if (vodCats[m] != null) { vodList(m); return }
        showRows(if (m == "movie") "Movies" else "Series", "Loading...", emptyList(), 0)
        bg(VodOpenLoad(a, m, this))
    }

    fun vodList(m: String) {
        val a = api ?: return
        val c = vodCats[m]?.getOrNull(vodCi[m] ?: 0)
        if (c == null) { showRows(if (m == "movie") "Movies" else "Series", "Nothing here yet.", emptyList(), 0); return }
        loadingWhat = m + c.id
        showRows(catHead(c.name, ""), "Loading...", emptyList(), 0)
        bg(VodListLoad(a, m, c, this))
    }

    fun settingsOpen() {
        val a = api ?: return
        mode = "settings"; showRows("Settings", "Loading...", emptyList(), 0)
        bg(SettingsOpenLoad(a, this))
    }

    fun settingRows(): List<Row> = listOf(
        Row("Guide refresh", "every ${store.guideMin} minutes", "", "guideMin"),
        Row("Channel list refresh", "every ${store.chanHours} hours", "", "chanHours"),
        Row("Update check", "every ${store.updHours} hours", "", "updHours"))

    private fun stepSetting(k: String) {
        val steps = when (k) { "guideMin" -> listOf(5, 15, 30, 60); "chanHours" -> listOf(1, 3, 6, 12, 24); else -> listOf(1, 6, 12, 24) }
        val v = when (k) { "guideMin" -> store.guideMin; "chanHours" -> store.chanHours; else -> store.updHours }
        val n = steps[(steps.indexOf(v) + 1) % steps.size]
        when (k) { "guideMin" -> store.guideMin = n; "chanHours" -> store.chanHours = n; else -> store.updHours = n }
        val fresh = settingRows().first { it.tag == k }
        adapter.update(adapter.rows.map { if (it.tag == k) fresh else it })
        note("${fresh.title}: ${fresh.sub}")
    }

    private fun ask(q: String, yes: String, f: () -> Unit) {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(q)
            .setPositiveButton(yes) { _, _ -> f() }.setNegativeButton("Cancel", null).show()
    }

    private fun signOut() {
        if (kind.isNotEmpty()) player.stop()
        kind = ""; timeCheck(false)
        store.signOut(); api = null
        showActivation("")
    }

    // RowHost: the panel's rows.
    override fun onRowClick(pos: Int, row: Row) {
        val a = api ?: return
        val tag = row.tag
        when (mode) {
            "live" -> { closePanel(); guardTune(tag as Int) }
            "rec" -> recActions(a, tag as JSONObject)
            "movie" -> (tag as JSONObject).let { playVod(a.movieUrl(it.optString("stream_id"), it.optString("container_extension")), it.optString("name")) }
            "series" -> { loading(true); bg(SeriesInfoLoad(a, tag as JSONObject, this)) }
            "settings" -> when (tag) {
                "add" -> {
                    val code = EditText(this).apply { hint = "6-digit code"; inputType = InputType.TYPE_CLASS_NUMBER }
                    AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Add a TV").setView(code)
                        .setPositiveButton("Add") { _, _ -> bg(SettingsClickAddDevice(a, code.text.toString().trim(), this)) }
                        .setNegativeButton("Cancel", null).show()
                }
                is JSONObject -> ask("Remove ${row.title.removePrefix("TV: ")} from your account?", "Remove") { bg(DeviceRemove(a, tag.optString("mac"), this)) }
                "guideMin", "chanHours", "updHours" -> stepSetting(tag as String)
                "update" -> updater.check(false)
                "signout" -> ask("Sign out of this TV?", "Sign out") { signOut() }
            }
        }
    }

    private fun recActions(a: Api, r: JSONObject) {
        val st = r.optString("status")
        val acts = ArrayList<Pair<String, () -> Unit>>()
        if (st != "scheduled" && st != "missed") acts.add("Play" to { playVod(r.optString("url"), r.optString("title")) })
        if (autoclean) r.optBoolean("keep").let { k -> acts.add((if (k) "Unprotect" else "Protect") to { bg(RecKeepToggle(a, r, k, this)) }) }
        if (st == "recording") acts.add("Stop" to { bg(RecStop(a, r, this)) })
        acts.add("Delete" to { bg(DvrDeleteTask(a, r, this)) })
        choose(r.optString("title"), acts)
    }

    override fun onRowFocus(pos: Int, row: Row) {
        if (mode == "live") guideNeed(view.subList((pos - 8).coerceAtLeast(0), (pos + 9).coerceAtMost(view.size)).map { chans[it].id })
    }

    override fun onRowKey(pos: Int, row: Row, keyCode: Int): Boolean {
        if (mode == "live" && row.tag is Int) {
            val i = row.tag; val c = chans[i]; val a = api ?: return false
            when (keyCode) {
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO -> { loading(true); bg(ProgDialogLoad(a, c, this, i)); return true }
                KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_BOOKMARK -> { bg(ToggleFavCall(a, !isFav(c.id), c, this)); return true }
            }
        }
        return panelKey(keyCode)
    }

    /** ◀ ▶ change the panel's category. */
    private fun panelKey(keyCode: Int): Boolean {
        val d = when (keyCode) { KeyEvent.KEYCODE_DPAD_LEFT -> -1; KeyEvent.KEYCODE_DPAD_RIGHT -> 1; else -> return false }
        when (mode) {
            "live" -> { if (cats.isEmpty()) return true; gi = (gi + d + cats.size) % cats.size; openChannels() }
            "movie", "series" -> {
                val n = vodCats[mode]?.size ?: 0
                if (n > 0) { vodCi[mode] = ((vodCi[mode] ?: 0) + d + n) % n; vodList(mode) }
            }
            else -> return false
        }
        return true
    }

    // GuideHost: the guide grid.
    override fun playingIndex() = cur

    override fun isFav(id: Long) = id in favs

    override fun guideFor(id: Long) = guide[id]

    override fun guideNeed(ids: List<Long>) {
        val a = api ?: return
        val want = ids.filter { it !in guide && asked.add(it) }
        if (want.isNotEmpty()) bg(AskGuideLoad(a, want, this))
    }

    override fun guideSetCategory(i: Int) {
        gi = i; filter()
        guideView.setRows(view); guideView.invalidate()
    }

    override fun guidePick(chanIndex: Int, p: Prog) {
        val c = chans.getOrNull(chanIndex) ?: return
        withSpan(c) { s -> progActions(chanIndex, p, s?.optLong("first")?.let { if (it > 0) it + s.optLong("off") else 0L } ?: 0L) }
    }

    /** The channel's archive span, held for a minute, else fetched. */
    private fun withSpan(c: Chan, done: (JSONObject?) -> Unit) {
        val a = api ?: return done(null)
        val held = spanCache
        if (held != null && spanFor == c.id && SystemClock.elapsedRealtime() - held.first < 60_000) done(held.second)
        else bg(WithSpanLoad(a, c, this, done))
    }

    override fun guideDesc(id: Long, p: Prog): String {
        descs["$id|${p.s}"]?.let { return it }
        val a = api
        if (a != null && descAsked.add(id)) bg(GuideDescLoad(a, id, this))
        return ""
    }

    override fun guideMenu(id: String) {
        closeGuide()
        when (id) {
            "live" -> openChannels()
            "rec" -> recOpen()
            "movie", "series" -> vodOpen(id)
            "settings" -> settingsOpen()
        }
    }

    override fun guideClose() = closeGuide()

    // Keys.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) lastKey = now()
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (cover.visibility == View.VISIBLE || guideOpen()) return super.onKeyDown(keyCode, event)
        if (panelOpen()) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> closePanel()
                KeyEvent.KEYCODE_GUIDE -> openGuide()
                else -> return panelKey(keyCode) || super.onKeyDown(keyCode, event)
            }
            return true
        }
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (store.idleStopped) guardTune(cur) else openChannels()
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> step(1)
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> step(-1)
            KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_MENU -> if (chans.isNotEmpty()) openGuide()
            KeyEvent.KEYCODE_BACK -> if (last >= 0) guardTune(last) else return super.onKeyDown(keyCode, event)
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                digits += keyCode - KeyEvent.KEYCODE_0; centerShow("num", digits)
                main.removeCallbacks(digitsGo); main.postDelayed(digitsGo, 1500)
            }
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    private fun step(d: Int) {
        if (view.isEmpty()) return
        val k = view.indexOf(cur)
        guardTune(view[((if (k < 0) 0 else k + d) % view.size + view.size) % view.size])
    }
}
