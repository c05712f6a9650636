/*
 * Notes which way the keep flag moved, then reopens recordings through recOpen.
 */
package xyz.evrivik.tv

class RecKeepDone(private val activity: MainActivity, private val wasKept: Boolean) : () -> Unit {
    override fun invoke() { activity.note(if (wasKept) "No longer protected." else "Protected - it won't be deleted automatically."); activity.recOpen() }
}
