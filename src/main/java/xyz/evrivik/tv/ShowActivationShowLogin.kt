package xyz.evrivik.tv

// Back to the username/password form.
internal class ShowActivationShowLogin(private val activity: MainActivity) : () -> Unit {
    /**
     * Delegates entirely to showLogin on the held activity.
     */
    override fun invoke() { activity.showLogin() }
}
