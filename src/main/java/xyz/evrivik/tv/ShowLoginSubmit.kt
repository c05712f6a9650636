/*
 * Checks the login form and starts sign-in. Empty fields stop with a prompt; otherwise a status
 * text is shown and ShowLoginSignIn runs through activity.bg.
 */
package xyz.evrivik.tv

import android.widget.EditText
import android.widget.TextView

internal class ShowLoginSubmit(private val userInput: EditText, private val passInput: EditText, private val err: TextView, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val user = userInput.text.toString().trim()
        // Both fields are trimmed, so whitespace-only input counts as empty.
        val pass = passInput.text.toString().trim()
        if (user.isEmpty() || pass.isEmpty()) { err.text = "Type your username and password."; return }
        err.text = "Signing in..."
        activity.bg(ShowLoginSignIn(user, pass, activity, err))
    }
}
