/*
 * Covers signing in: activation by a code, a username and password, an expired account, a server
 * that can't be reached, and a login that stops working after a good start. Each test waits on the
 * texts shown or on the kind of playback.
 */
package xyz.evrivik.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : TvCase() {
    @Test fun activationCompletesOnceAnotherTvAddsTheCode() {
        activate()
        // The login that activation saved is accepted by the service as active, with auth 1.
        assertEquals(1, Api(a.store.user, a.store.pass).account().optInt("auth"))
    }

    @Test fun loginRefusedThenAccepted() {
        launch(null)
        press("Sign in with a username and password")
        press("Sign in")
        // With both fields empty, Sign in shows this prompt.
        assertTrue("Type your username and password." in texts())
        val (u, p) = views().filterIsInstance<android.widget.EditText>()
        u.setText("demo"); p.setText("nope"); press("Sign in")
        waitFor { "That username or password isn't right." in texts() }
        p.setText("demo123"); press("Sign in")
        waitFor { a.kind == "live" }
        // Signing in with a username and password leaves byDevice false.
        assertFalse(a.store.byDevice)
        assertTrue(a.seenAuth)
    }

    @Test fun expiredAccountOpensSettingsWithItsStatus() {
        launch("old", "old123")
        // An expired account still starts, on the settings screen, where the Account row shows its
        // status.
        waitFor { a.mode == "settings" && rows().any { it.title == "Account" } }
        assertTrue(rows().first { it.title == "Account" }.sub.startsWith("Expired"))
    }

    @Test fun unreachableServerThenTryAgain() {
        System.setProperty("tv.server", "http://127.0.0.1:1")
        launch("demo2", "x")
        waitFor { texts().any { it.startsWith("Couldn't reach the server") } }
        System.setProperty("tv.server", service.url)
        a.store.user = "demo"; a.store.pass = "demo123"
        press("Try again")
        waitFor { a.kind == "live" }
    }

    @Test fun activationKeepsPollingWhileTheServiceIsUnreachable() {
        System.setProperty("tv.server", "http://127.0.0.1:1")
        launch(null)
        waitFor { texts().any { it.startsWith("Can't reach the TV service") } }
        System.setProperty("tv.server", service.url)
        // Once the service is back, five seconds on the app's clock bring a poll that shows the
        // code.
        pass(5)
        waitFor { texts().any { it.matches(Regex("\\d{6}")) } }
    }

    @Test fun accountLostAfterItPassedSaysWhy() {
        launch()
        a.store.user = "old"; a.store.pass = "old123"
        // Starting again with an expired login after a good start must show why the login was
        // lost.
        a.startTv()
        waitFor { "That sign-in has expired." in texts() }
    }
}
