/*
 * Covers live TV against a fresh service: the stream-limit dialog, favourites in the category
 * list, reloads that keep the playing channel, the idle stop, number keys and a TV taken off its
 * account. Keys go through TvCase.key, and time moves on with pass.
 */
package xyz.evrivik.tv

import android.view.KeyEvent
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

class LiveTvTest : TvCase() {
    @Test fun fullAccountStopsAStreamPickedThenPlays() {
        // Opens streams of channels 12 and 13 and reads a byte from each, so the service lists
        // them as in use before the app starts.
        val others = listOf(12L, 13L).map { URL(demo.liveUrl(it)).openStream().also { s -> s.read() } }
        // The stored last channel decides which channel the app tunes first, here 14.
        Store(RuntimeEnvironment.getApplication()).lastChannel = 14
        launch(live = false)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The dialog lists the two streams in use.
        assertEquals(2, items().size)
        pick("World Report")
        waitFor { a.kind == "live" }
        assertEquals(14L, a.chans[a.cur].id)
        assertTrue(playing(demo.liveUrl(14)))
        // The stream that is still listed is Sport One's, the one not picked.
        assertEquals("Sport One", demo.app("streams").getJSONArray("list").getJSONObject(0).getString("what"))
        val again = URL(demo.liveUrl(12)).openStream().also { it.read() }
        // Another stream is taken again, and guardTune(0) is expected to end on channel 11.
        a.guardTune(0)
        assertEquals(11L, a.chans[a.cur].id)
        (others + again).forEach { it.close() }
    }

    @Test fun categoriesListFavouritesInTheServiceOrder() {
        launch()
        // Favourites come right after All, ahead of the service's groups.
        assertEquals(listOf("All", FAV, "News", "Sport", "Kids", "Films"), a.cats)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { a.panelOpen() && rows().size == 9 }
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        waitFor { rows().size == 2 }
        // The favourite rows keep the order the service gives, Sport One before City News.
        assertEquals(listOf("\u2605 Sport One", "\u2605 City News"), rows().map { it.title })
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        waitFor { rows().size == 3 }
        assertEquals(listOf("1", "2", "9"), rows().map { it.num })
    }

    @Test fun favouriteToggleIsSavedOnTheService() {
        launch()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { rows().size == 9 }
        val i = rows().indexOfFirst { it.title == "World Report" }
        assertTrue(a.onRowKey(i, rows()[i], KeyEvent.KEYCODE_PROG_YELLOW))
        waitFor { rows()[i].title == "\u2605 World Report" }
        assertEquals("[13,11,12]", demo.app("favs").getJSONArray("favs").toString())
    }

    @Test fun channelReloadKeepsThePlaceInTheList() {
        launch()
        key(KeyEvent.KEYCODE_DPAD_UP)
        waitFor { a.cur == 1 }
        val held = a.chans
        // Setting chansLoaded to 0 and letting a minute pass makes the app fetch its channels
        // again.
        a.chansLoaded = 0
        pass(60)
        waitFor { a.chans !== held }
        // The reload gives the same channels reversed. With nine channels the playing index 1
        // moves to 9 - 1 - 1 = 7, and the last channel stays channel 11.
        a.ui(ChannelsReload(a, a.groups, a.chans.reversed()))
        waitFor { a.cur == 7 }
        assertEquals(11L, a.chans[a.last].id)
        key(KeyEvent.KEYCODE_BACK)
        waitFor { a.chans[a.cur].id == 11L }
    }

    @Test fun idleStopHoldsAcrossARestartUntilOk() {
        launch()
        // With zero idle hours, the check a minute later stops playback and records the stop in
        // the Store.
        a.idleHours = 0
        Thread.sleep(1100)
        pass(60)
        assertTrue(a.store.idleStopped)
        launch(live = false)
        waitFor { a.chans.isNotEmpty() && texts().any { it.startsWith("Stopped after 4 hours") } }
        // After the restart nothing plays until OK is pressed.
        assertEquals("", a.kind)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { a.kind == "live" && texts().none { it.startsWith("Stopped") } }
    }

    @Test fun digitsTuneThatNumber() {
        launch()
        key(KeyEvent.KEYCODE_7)
        pass(2)
        waitFor { a.cur >= 0 && a.chans[a.cur].n == 7 }
    }

    @Test fun tvRemovedFromItsAccountGoesBackToActivation() {
        activate()
        // Removing this TV's id from the account also drops its login on the service, so the app's
        // next check, a minute on, is refused.
        demo.appPost("devices", "do" to "remove", "mac" to Device.id(a))
        pass(60)
        waitFor { texts().any { it.startsWith("This TV was removed from its account") } }
        assertTrue(a.api == null && !a.store.acctReady)
    }
}
