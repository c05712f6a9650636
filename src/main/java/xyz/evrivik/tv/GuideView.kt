/*
 * The guide grid: a header with the category, the clock, the place and the focused programme with
 * its description, a time ruler, then one line a channel with its programmes across a two-hour
 * window. Everything it shows comes from its GuideHost, and picks, category changes, the menu and
 * closing go back to it. While it shows, the video sits in the header's right-hand corner.
 */
package xyz.evrivik.tv

import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextUtils
import android.text.TextPaint
import android.view.KeyEvent
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GuideView(ctx: Context, private val host: GuideHost) : View(ctx) {
    companion object {
        /** Share of the width and height the video window takes in the header's corner. */
        const val PIP_W = 0.34f
        const val HEAD_H = 0.3f
        private const val WINDOW = 7200L
    }

    /** The config's place, shown in the header. */
    var place = ""
    /** The category shown, an index into the categories. */
    var ci = 0
    private var chans: List<Chan> = emptyList()
    private var rows: List<Int> = emptyList()
    private var cats: List<String> = emptyList()
    private var row = 0
    private var top = 0
    /** The focused time: the focused programme is the one on at this time. */
    private var at = 0L
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val d = ctx.resources.displayMetrics.density

    init { isFocusable = true; isFocusableInTouchMode = true }

    /** New channels; the focus goes back to the time now. */
    fun setChans(list: List<Chan>) { chans = list; at = now() }

    /** New lines, focused on the playing channel when it is among them. */
    fun setRows(view: List<Int>) { rows = view; row = rows.indexOf(host.playingIndex()).coerceAtLeast(0); top = 0 }

    fun setCats(list: List<String>) { cats = list }

    private fun now() = System.currentTimeMillis() / 1000

    private fun fmt(t: Long) = SimpleDateFormat("h:mm a", Locale.US).format(Date(t * 1000))

    private fun chan() = rows.getOrNull(row)?.let { chans.getOrNull(it) }

    private fun focused(): Prog? = chan()?.let { host.guideFor(it.id) }?.firstOrNull { it.s <= at && it.e > at }

    fun drawBackdrop(cv: Canvas, w: Int, h: Int, alpha: Float) {
        paint.color = 0xFF0A101E.toInt(); paint.alpha = (alpha * 255).toInt()
        cv.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        paint.alpha = 255
    }

    private fun text(cv: Canvas, s: String, x: Float, y: Float, w: Float, size: Float, color: Int) {
        paint.textSize = size * d; paint.color = color
        cv.drawText(TextUtils.ellipsize(s, paint, w, TextUtils.TruncateAt.END).toString(), x, y, paint)
    }

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val headH = height * HEAD_H; val pad = 24 * d; val headW = w * (1 - PIP_W) - 2 * pad
        val t = now(); val f = focused()
        // Header: category, clock and place, then the focused programme.
        text(cv, "\u25C0  ${cats.getOrElse(ci) { "" }}  \u25B6", pad, pad + 16 * d, headW / 2, 16f, ACCENT)
        text(cv, fmt(t) + (if (place.isEmpty()) "" else "  \u00B7  $place"), pad + headW / 2, pad + 16 * d, headW / 2, 16f, MUTED)
        val c = chan()
        if (f != null && c != null) {
            text(cv, f.t, pad, pad + 48 * d, headW, 24f, 0xFFFFFFFF.toInt())
            text(cv, "${fmt(f.s)} - ${fmt(f.e)}  \u00B7  ${c.n} ${c.name}", pad, pad + 72 * d, headW, 15f, GOLD)
            text(cv, host.guideDesc(c.id, f), pad, pad + 96 * d, headW, 15f, MUTED)
        }
        // Ruler: half hours across the window, which starts on the half hour before the focused time.
        val start = (at - 1800) / 1800 * 1800; val end = start + WINDOW
        val x0 = 220 * d; val gw = w - x0 - pad
        fun x(s: Long) = x0 + gw * (s.coerceIn(start, end) - start) / WINDOW
        var m = start
        while (m < end) { text(cv, fmt(m), x(m) + 4 * d, headH + 20 * d, gw / 4, 13f, MUTED); m += 1800 }
        paint.color = GOLD
        if (t in start until end) cv.drawRect(x(t) - d, headH, x(t) + d, height.toFloat(), paint)
        // One line a channel, scrolled so that the focused line shows.
        val rh = 48 * d; val y0 = headH + 32 * d
        val fit = ((height - y0) / rh).toInt().coerceAtLeast(1)
        if (row < top) top = row
        if (row >= top + fit) top = row - fit + 1
        val need = ArrayList<Long>()
        for (r in top until minOf(rows.size, top + fit)) {
            val i = rows[r]; val ch = chans.getOrNull(i) ?: continue; val y = y0 + (r - top) * rh
            val mark = (if (i == host.playingIndex()) "\u25B6 " else "") + (if (host.isFav(ch.id)) "\u2605 " else "")
            text(cv, "${ch.n}  $mark${ch.name}", pad, y + 30 * d, x0 - pad - 8 * d, 16f, if (i == host.playingIndex()) GOLD else 0xFFFFFFFF.toInt())
            val list = host.guideFor(ch.id)
            if (list == null) { need.add(ch.id); text(cv, "Loading\u2026", x0 + 8 * d, y + 30 * d, gw, 15f, MUTED); continue }
            for (p in list) {
                if (p.e <= start || p.s >= end) continue
                val on = r == row && p.s <= at && p.e > at
                paint.color = if (on) ACCENT else 0xFF1C2738.toInt()
                cv.drawRect(x(p.s) + d, y + 4 * d, x(p.e) - d, y + rh - 4 * d, paint)
                text(cv, p.t, x(p.s) + 8 * d, y + 30 * d, x(p.e) - x(p.s) - 16 * d, 15f, 0xFFFFFFFF.toInt())
            }
        }
        if (need.isNotEmpty()) host.guideNeed(need)
    }

    private fun category(step: Int) {
        if (cats.isEmpty()) return
        ci = (ci + step + cats.size) % cats.size
        host.guideSetCategory(ci)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val list = chan()?.let { host.guideFor(it.id) }; val f = focused()
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> row = (row - 1).coerceAtLeast(0)
            KeyEvent.KEYCODE_DPAD_DOWN -> row = (row + 1).coerceAtMost((rows.size - 1).coerceAtLeast(0))
            // Left and right step through the programmes; past the first or the last they change category.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (list == null) at -= 1800 else list.lastOrNull { it.e <= (f?.s ?: at) }?.let { at = it.s } ?: category(-1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (list == null) at += 1800 else list.firstOrNull { it.s >= (f?.e ?: at) }?.let { at = it.s } ?: category(1)
            KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_PAGE_UP -> category(-1)
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_PAGE_DOWN -> category(1)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                val i = rows.getOrNull(row) ?: return true
                val t = now()
                host.guidePick(i, f ?: Prog(t, t + 1, chans[i].name))
            }
            KeyEvent.KEYCODE_MENU -> {
                val ids = arrayOf("live", "rec", "movie", "series", "settings")
                AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setItems(arrayOf("Channel list", "Recordings", "Movies", "Series", "Settings")) { _, w -> host.guideMenu(ids[w]) }
                    .setNegativeButton("Close", null).show()
            }
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_GUIDE -> host.guideClose()
            else -> return super.onKeyDown(keyCode, event)
        }
        invalidate()
        return true
    }
}
