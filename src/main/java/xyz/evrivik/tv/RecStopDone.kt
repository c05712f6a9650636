/*
 * Reopens the recordings view once a stop request has finished.
 */
package xyz.evrivik.tv

class RecStopDone(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.recOpen() }
}
