/*
 * UI action that closes the cover and starts the TV flow again.
 */
package xyz.evrivik.tv

class MessageRestart(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.closeCover(); activity.startTv() }
}
