/*
 * Delegates to showActivation, the same entry StartTvAccount uses with a message.
 */
package xyz.evrivik.tv

// Switch to the activation screen for this TV.
internal class ShowLoginActivate(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showActivation("") }
}
