/*
 * What the tests share: a fresh TV service stand-in for each test, the shadowed MediaPlayer
 * decoding every address as the TV would, the app launched as the TV does, and ways to wait for
 * it, press its keys and read its screen.
 */
package xyz.evrivik.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.TvService

@RunWith(RobolectricTestRunner::class)
abstract class TvCase {
    lateinit var service: TvService
    lateinit var a: MainActivity
    val demo get() = Api("demo", "demo123")

    @Before fun up() {
        service = TvService().start()
        System.setProperty("tv.server", service.url)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
    }

    @After fun down() = service.stop()

    /** Starts the app, signed in as [user] when one is given, and waits for what it starts on. */
    fun launch(user: String? = "demo", pass: String = "demo123", live: Boolean = user == "demo"): MainActivity {
        if (user != null) Store(RuntimeEnvironment.getApplication()).let { it.user = user; it.pass = pass }
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (live) waitFor { a.kind == "live" }
        return a
    }

    /** Activates the app by the code it shows, added from another TV of the demo account. */
    fun activate() {
        launch(null)
        waitFor { texts().any { it.matches(Regex("\\d{6}")) } }
        assertTrue(demo.appPost("devices", "do" to "add", "mac" to texts().first { it.matches(Regex("\\d{6}")) }).optBoolean("ok"))
        pass(5)
        waitFor { a.kind == "live" }
        assertTrue(a.store.byDevice)
    }

    fun waitFor(cond: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        fail("timed out")
    }

    /** Lets [seconds] pass on the app's clock. */
    fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun key(code: Int) { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }

    fun views(v: View = a.window.decorView): List<View> =
        if (!v.isShown) emptyList() else listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    fun press(label: String) = views().filterIsInstance<android.widget.Button>().first { it.text == label }.performClick()

    fun rows(): List<Row> = (views().filterIsInstance<RecyclerView>().first().adapter as RowAdapter).rows

    fun click(title: String) { val r = rows(); val i = r.indexOfFirst { it.title.contains(title) }; a.onRowClick(i, r[i]) }

    fun items() = ShadowAlertDialog.getLatestAlertDialog()?.let { d -> shadowOf(d).items?.map { it.toString() } }.orEmpty()

    fun pick(item: String) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items().indexOfFirst { it.startsWith(item) })

    fun note(): String? = ShadowToast.getTextOfLatestToast()

    fun playing(url: String) = shadowOf(a.player).dataSource == DataSource.toDataSource(url)
}
