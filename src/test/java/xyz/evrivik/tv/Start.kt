/*
 * The start command: the host's part and no more. It starts the TV service stand-in (unless
 * -Dtv.server names a server), lets the shadowed MediaPlayer decode every address as the TV would,
 * launches MainActivity, presses the keys of -Dkeys (e.g. DPAD_CENTER,DPAD_DOWN) with the app
 * running between them, then prints the texts on screen and writes target/start.png.
 * Run: mvn -q test -Dtest=Start -Dkeys=...
 */
package xyz.evrivik.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class Start {
    @Test
    fun start() {
        val service = if (System.getProperty("tv.server").isNullOrEmpty()) stubs.TvService().start() else null
        service?.let { System.setProperty("tv.server", it.url); println("TV service stand-in at ${it.url}") }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 200) }
        a = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        a.window.decorView.requestFocusFromTouch() // a TV has no touch screen
        run(3000)
        for (k in System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val code = KeyEvent.keyCodeFromString("KEYCODE_$k")
            // As a remote would: to the top window's root, which leaves touch mode and moves focus.
            val root = (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: a.window).decorView.parent as ViewRootImpl
            if (!root.view.hasWindowFocus()) { root.windowFocusChanged(true); run(100) }
            for (act in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) root.dispatchInputEvent(KeyEvent(act, code))
            println("key $k"); run(1000)
        }
        val texts = ArrayList<String>()
        collect(a.window.decorView, texts)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { texts.add("[dialog]"); collect(it.window!!.decorView, texts) }
        ShadowToast.getTextOfLatestToast()?.let { texts.add("[note] $it") }
        println(texts.joinToString("\n"))
        File("target/start.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
        service?.stop()
    }

    private lateinit var a: MainActivity
    private val screen by lazy { a.window.decorView.let { Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888) } }

    /** Lets the app run: its main looper in step with the clock, its workers meanwhile, the screen drawn. */
    private fun run(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100)
        screen.eraseColor(0); a.window.decorView.draw(Canvas(screen))
    }

    private fun collect(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
}
