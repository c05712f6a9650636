/*
 * Drives the settings screen opened through guideMenu: adding and removing TVs, signing out, the
 * guide refresh interval, the update check and the restart after a self-update. poll asks the
 * service as a waiting TV would, so a test can hold the code that TV shows. yes confirms the
 * latest dialog.
 */
package xyz.evrivik.tv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class SettingsTest : TvCase() {
    fun settings() { launch(); a.guideMenu("settings"); waitFor { rows().any { it.title == "Account" } } }

    fun yes() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * The first poll for an unknown id registers it as waiting and returns a six-digit code; once
     * that id is added to an account, the status turns to ok.
     */
    fun poll(id: String) = JSONObject(Http.get("${service.url}/api/app/v1/activate?id=$id&sn=1&model=Other"))

    @Test fun tvAddedByItsCodeMovesOnByItself() {
        // The id must not be on any account yet, or the answer carries a login instead of a code.
        val code = poll("02:FA:99").getString("code")
        settings()
        click("Add a TV")
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText(code)
        yes()
        // The added TV is listed by the model sent when polling, here Other.
        waitFor { note()!!.startsWith("Activated.") && rows().any { it.title == "TV: Other" } }
        assertEquals("ok", poll("02:FA:99").getString("status"))
    }

    @Test fun tvRemovedThenSignedOut() {
        settings()
        click("TV: Living room")
        yes()
        // Removing Living room leaves the settings list in place without that row; signing out
        // then clears the login and the stored account and brings back activation.
        waitFor { rows().any { it.title == "Account" } && rows().none { it.title == "TV: Living room" } }
        click("Sign out")
        yes()
        waitFor { a.api == null && !a.store.acctReady && "Activate this TV" in texts() }
    }

    @Test fun intervalStepsAndIsKept() {
        settings()
        click("Guide refresh")
        // One click moves the interval to 30 minutes and stores it at once.
        assertEquals(30, Store(a).guideMin)
        assertEquals("every 30 minutes", rows().first { it.title == "Guide refresh" }.sub)
    }

    @Test fun updateOfferedOnlyForANewerVersion() {
        settings()
        // Nothing listens on port 1, so the check fails and shows the couldn't-check note.
        System.setProperty("tv.server", "http://127.0.0.1:1")
        click("Check for updates now")
        waitFor { note() == "Couldn't check for updates right now." }
        System.setProperty("tv.server", service.url)
        click("Check for updates now")
        waitFor { note() == "You have the newest version (1.0.3)." }
        // Raising the service's version above the app's makes the check offer an update.
        service.versionCode = 5; service.versionName = "1.0.4"
        click("Check for updates now")
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "Update to version 1.0.4?" }
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        yes()
        // With installs allowed, confirming starts the download, which ends in the retry note.
        waitFor { note() == "The update didn't download. Try again in a moment." }
    }

    @Test fun relaunchAfterASelfUpdateWithinTheHourOnly() {
        val app = RuntimeEnvironment.getApplication()
        // Two cases: an update stamped two hours ago must not start the app again, and one stamped
        // 59 minutes ago must.
        for ((age, again) in listOf(2 * 3600_000L to false, 59 * 60_000L to true)) {
            // commit writes the stamp before the broadcast is sent, so the receiver reads the new
            // value.
            app.getSharedPreferences("fptv", Context.MODE_PRIVATE).edit().putLong("selfupd", System.currentTimeMillis() - age).commit()
            app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val next = shadowOf(app).nextStartedActivity
            if (again) assertEquals(MainActivity::class.java.name, next.component!!.className) else assertNull(next)
        }
    }
}
