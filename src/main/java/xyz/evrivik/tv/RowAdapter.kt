/*
 * Shows a list of Row values as focusable horizontal boxes of number, title and subtitle. Click,
 * focus and key-down events go to a RowHost together with the row's current position. Rows can be
 * swapped wholesale through rows, which redraws everything, or through update, which keeps the
 * existing holders when the count is unchanged. Each holder's listeners look up the row when the
 * event fires, so they keep working after either kind of change.
 */
package xyz.evrivik.tv

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Generic two-column (number | title … subtitle) TV list. Focus styling comes from the
 *  shared StateListDrawable; the [RowHost] handles clicks, focus and keys by position. */
class RowAdapter(private val host: RowHost, private val density: Float)
    : RecyclerView.Adapter<RowAdapter.VH>() {
    private var quiet: List<Row> = emptyList()
    /**
     * Converts dp to pixels and truncates the result: at density 1.5, dp(14) gives 21, and at
     * density 1.33, dp(6) gives 7.98, which becomes 7.
     */
    private fun dp(v: Int) = (v * density).toInt()

    var rows: List<Row>
        get() = quiet
        set(v) { quiet = v; notifyDataSetChanged() }

    /** Replace rows without rebuilding the list, so focus and scroll position stay.
     *  Falls back to a full reset when the row count changes. */
    fun update(v: List<Row>) {
        // With a different count, a range change would not cover the added or removed items, so
        // the setter's full reset is used instead.
        if (v.size != rows.size) { rows = v; return }
        quiet = v; notifyItemRangeChanged(0, v.size)
    }

    class VH(val box: LinearLayout, val num: TextView, val title: TextView, val sub: TextView)
        : RecyclerView.ViewHolder(box)

    override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH {
        val box = LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            isFocusable = true; isFocusableInTouchMode = true
            background = focusBg(dp(6).toFloat())
            setPadding(dp(14), 0, dp(14), 0)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44))
        }
        val num = TextView(parent.context).apply {
            setTextColor(MUTED); textSize = 15f; minWidth = dp(56)
        }
        val title = TextView(parent.context).apply {
            setTextColor(0xFFFFFFFF.toInt()); textSize = 17f; maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val sub = TextView(parent.context).apply {
            setTextColor(MUTED); textSize = 14f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(12), 0, 0, 0)
        }
        box.addView(num)
        box.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        /**
         * Zero width with weight 1 lets the subtitle take whatever width the title leaves, and its
         * text ellipsizes at the end.
         */
        box.addView(sub, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return VH(box, num, title, sub)
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        val r = rows[position]
        h.num.text = r.num; h.num.visibility = if (r.num.isEmpty()) View.GONE else View.VISIBLE
        h.title.text = r.title
        h.title.setTypeface(null, if (r.playing) Typeface.BOLD else Typeface.NORMAL)
        h.title.setTextColor(if (r.playing) GOLD else 0xFFFFFFFF.toInt())
        h.sub.text = r.sub
        // Listeners read bindingAdapterPosition when the event fires rather than capturing
        // position, so after an update they still reach the row now at that place.
        h.box.setOnClickListener { if (h.bindingAdapterPosition >= 0) host.onRowClick(h.bindingAdapterPosition, rows[h.bindingAdapterPosition]) }
        h.box.setOnFocusChangeListener { _, f -> if (f && h.bindingAdapterPosition >= 0) host.onRowFocus(h.bindingAdapterPosition, rows[h.bindingAdapterPosition]) }
        h.box.setOnKeyListener { _, keyCode, e ->
            val p = h.bindingAdapterPosition.let { if (it >= 0) it else h.layoutPosition }
            if (e.action == KeyEvent.ACTION_DOWN && p >= 0 && p < rows.size &&
                host.onRowKey(p, rows[p], keyCode)) true else false
        }
    }

    override fun getItemCount() = rows.size
}
