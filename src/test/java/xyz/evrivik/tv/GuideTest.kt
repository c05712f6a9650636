/*
 * Exercises the guide grid and the programme actions. The tests open the guide with its key, read
 * what GuideView draws, pick a programme, fetch a description, play a past programme from the
 * archive and set a recording. Drawing goes through a Canvas that keeps each drawText string
 * instead of pixels, so each check is whether a title is among the kept texts. Each wait uses
 * TvCase.waitFor, since guides and descriptions arrive later.
 */
package xyz.evrivik.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GuideTest : TvCase() {
    /** The texts the guide draws. */
    fun drawn(): List<String> {
        val out = ArrayList<String>()
        // The canvas keeps only the strings. GuideView shortens each text to its width before
        // drawing, so a long title may be kept in its shortened form.
        val cv = object : Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { out.add(text) }
        }
        // Lays the view out at the canvas size first; without a layout its width and height stay
        // zero and the grid would have no room.
        a.guideView.layout(0, 0, 1280, 720); a.guideView.draw(cv)
        return out
    }

    /** Starts the app with the playing channel's guide held. */
    fun start() { launch(); waitFor { 11L in a.guide } }

    /**
     * Gives the programme on at the activity's clock, and throws if the channel's guide isn't held
     * or has no programme at that time.
     */
    fun onNow(id: Long) = a.guide[id]!!.first { it.s <= a.now() && it.e > a.now() }

    @Test fun gridShowsTheProgrammesAndPicksOne() {
        start()
        key(KeyEvent.KEYCODE_GUIDE)
        // Only the playing channel's guide is held at this point, so the first draw shows Loading…
        // for the other lines and asks the host for their guides.
        assertTrue(a.guideOpen() && "Loading\u2026" in drawn())
        waitFor { "Loading\u2026" !in drawn() }
        val d = drawn()
        for (id in listOf(11L, 12L, 13L)) assertTrue(onNow(id).t in d)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { a.spanFor == 12L }
        assertEquals(listOf("Watch", "Watch from the start", "Record"), items())
        pick("Watch")
        waitFor { a.chans[a.cur].id == 12L && !a.guideOpen() }
    }

    @Test fun descriptionIsFetchedOnceForTheChannel() {
        start()
        val p = onNow(11)
        assertEquals("", a.guideDesc(11, p))
        assertEquals("", a.guideDesc(11, a.guide[11]!!.last()))
        waitFor { a.descs.isNotEmpty() }
        // There is one description for each programme of channel 11.
        assertEquals(a.guide[11]!!.size, a.descs.size)
        assertTrue(a.guideDesc(11, p).isNotEmpty())
    }

    @Test fun pastProgrammePlaysFromTheArchiveAtItsStart() {
        start()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { rows().isNotEmpty() }
        assertTrue(a.onRowKey(0, rows()[0], KeyEvent.KEYCODE_MENU))
        waitFor { items().isNotEmpty() }
        val past = a.guide[11]!!.last { it.e <= a.now() }
        pick(a.fmt(past.s) + "   " + past.t)
        assertEquals(listOf("Watch"), items())
        pick("Watch")
        assertEquals("shift", a.kind)
        assertTrue(playing(demo.shiftUrl(11, past.s)))
        assertEquals(past.t, a.banner.text)
    }

    @Test fun recordingIsSetAndRefusedOnceEnded() {
        start()
        val next = a.guide[11]!!.first { it.s > a.now() }
        a.progActions(0, next, 0)
        assertEquals(listOf("Record"), items())
        pick("Record")
        waitFor { note() == "Recording set: " + next.t }
        // This programme ends a second from now, so after the two-second sleep its stop is in the
        // past and the record is refused as ended.
        a.progActions(0, Prog(a.now() - 60, a.now() + 1, "Ending"), 0)
        Thread.sleep(2000)
        pick("Record")
        waitFor { note() == "That programme has already ended." }
    }
}
