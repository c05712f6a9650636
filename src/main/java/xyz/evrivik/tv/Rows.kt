/*
 * Shared colours and a rounded state-list background that list rows use to show focus and
 * selection.
 */
package xyz.evrivik.tv

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable

const val ACCENT = 0xFF2A6FDB.toInt()   // focused / selected highlight
const val GOLD   = 0xFFFFD76A.toInt()   // now-playing title
const val MUTED  = 0xFF9AABBB.toInt()   // descriptions / numbers
const val PANEL  = 0xEE0A101E.toInt()   // translucent panel

/**
 * A solid rounded shape of colour c, with corner radius r in pixels.
 */
private fun shape(r: Float, c: Int) = GradientDrawable().apply { setColor(c); cornerRadius = r }

/** Rounded state-list: accent colour when focused or selected, [normal] colour otherwise. */
fun focusBg(radius: Float, normal: Int = 0): StateListDrawable = StateListDrawable().apply {
    addState(intArrayOf(android.R.attr.state_focused),  shape(radius, ACCENT))
    addState(intArrayOf(android.R.attr.state_selected), shape(radius, ACCENT))
    // A state list uses its first matching entry, so this empty catch-all must stay last. A normal
    // value of 0 gives a transparent fill instead of a shape.
    addState(intArrayOf(), if (normal == 0) ColorDrawable(0) else shape(radius, normal))
}
