/*
 * Checks the login form and starts sign-in. Empty fields stop with a prompt; otherwise a status
 * text is shown and ShowLoginSignIn runs through activity.bg.
 */
package xyz.evrivik.tv

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ShowLoginSubmit(private val userInput: Ref.ObjectRef<EditText>, private val passInput: Ref.ObjectRef<EditText>, private val err: Ref.ObjectRef<TextView>, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val user = userInput.element.text.toString().trim()
        // Both fields are trimmed, so whitespace-only input counts as empty.
        val pass = passInput.element.text.toString().trim()
        if (user.isEmpty() || pass.isEmpty()) { err.element.text = "Type your username and password."; return }
        err.element.text = "Signing in..."
        activity.bg(ShowLoginSignIn(user, pass, activity, err))
    }
}
