/*
 * Builds a separate Api with the typed credentials, so nothing is stored until ShowLoginResult
 * accepts them. Any exception becomes a null account.
 */
package xyz.evrivik.tv

import android.widget.TextView

// Fetch the account for the typed login; the result is handled on the UI thread.
internal class ShowLoginSignIn(private val user: String, private val pass: String, private val activity: MainActivity, private val err: TextView) : () -> Unit {
    override fun invoke() {
        val acct = try { Api(user, pass).account() } catch (e: Exception) { null }
        activity.ui(ShowLoginResult(acct, err, activity, user, pass))
    }
}
