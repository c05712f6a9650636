/*
 * Drives the recordings, movie and series screens opened through guideMenu. Each test reads the
 * rows of the first visible RecyclerView and the items of the latest dialog. The counts and titles
 * checked here are those of the service's seed data.
 */
package xyz.evrivik.tv

import android.view.KeyEvent
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryTest : TvCase() {
    @Test fun recordingsAreListedProtectedAndDeleted() {
        launch()
        a.guideMenu("rec")
        waitFor { rows().size == 5 }
        assertTrue(texts().any { it.matches(Regex("Recordings   \\d+\\.\\d of 10 hours used")) })
        // Only the part of each sub before the first "  ·" is compared, which is the recording's
        // status wording.
        assertTrue(rows().map { it.sub.substringBefore("  \u00B7") }.containsAll(listOf("Recording now", "Will record", "Missed (the channel was off air)")))
        // A protected recording's title starts with the lock sign.
        assertTrue(rows().none { it.title == "Travel News" } && rows().any { it.title == "\uD83D\uDD12 Late Edition" })
        click("Match Day Live")
        assertEquals(listOf("Play", "Protect", "Delete"), items())
        pick("Protect")
        waitFor { rows().any { it.title == "\uD83D\uDD12 Match Day Live" } }
        click("Match Day Live")
        pick("Delete")
        waitFor { note() == "Deleted." && rows().size == 4 }
        click("Feature Film")
        // This recording also offers Stop, so its menu has four items.
        assertEquals(listOf("Play", "Protect", "Stop", "Delete"), items())
        pick("Play")
        assertTrue(a.kind == "vod" && !a.panelOpen())
    }

    @Test fun movieCategoryChangesAndAMoviePlaysAtItsAddress() {
        launch()
        a.guideMenu("movie")
        waitFor { rows().size == 2 }
        val row = views().filterIsInstance<RecyclerView>().first().getChildAt(0)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        row.performClick() // before the list lays out its new rows: no row, nothing to do
        waitFor { rows().map { it.title } == listOf("Wrong Number") }
        click("Wrong Number")
        assertTrue(playing(demo.movieUrl("503", "mp4")))
        assertEquals("Wrong Number", a.banner.text)
    }

    @Test fun showEpisodesComeInSeasonOrderAndOnePlays() {
        launch()
        a.guideMenu("series")
        waitFor { rows().size == 1 }
        click("Harbour Lights")
        waitFor { items().isNotEmpty() }
        // Seasons are ordered by number, not as text: S10 comes after S2.
        assertEquals(listOf("S1 E1   Arrival", "S1 E2   The Tide", "S2 E1   Storm Warning", "S10 E1   Last Light"), items())
        // pick matches by prefix, so "S10" chooses the fourth item.
        pick("S10")
        assertTrue(playing(demo.episodeUrl("6011001", "mkv")))
    }
}
