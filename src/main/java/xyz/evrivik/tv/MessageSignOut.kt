/*
 * Clears stored sign-in, closes the cover and shows activation with an empty prompt.
 */
package xyz.evrivik.tv

class MessageSignOut(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.store.signOut(); activity.closeCover(); activity.showActivation("")
    }
}
