/*
 * A View that hands all drawing to the guide, along with its current width, height and an alpha
 * from f.
 */
package xyz.evrivik.tv

import android.content.Context
import android.graphics.Canvas
import android.view.View

/** Paints the guide's backdrop. [f] is read on every draw, so the alpha it returns can change
 *  between frames. */
class PipBack(ctx: Context, private val g: GuideView, private val f: () -> Float) : View(ctx) {
    override fun onDraw(cv: Canvas) = g.drawBackdrop(cv, width, height, f())
}
