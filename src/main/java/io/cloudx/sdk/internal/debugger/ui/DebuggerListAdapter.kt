/*
 * Shows debugger rows in a ListView. Callers pass a whole list to submit, and the adapter maps
 * each row kind to one of three view types, so a recycled view only comes back to the kind that
 * made it. Section and centered rows are styled TextViews that get new text on each use. Detail
 * rows use a nested LinearLayout subclass that lays out a title, subtitle, value, status icon and
 * chevron, and every child is rebound for each row. Sizes are given in dp and turned into pixels
 * with the screen density.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.cloudx.sdk.R

internal class DebuggerListAdapter(private val context: Context) :
    BaseAdapter() {

    /**
     * Current rows. The list starts empty, so the ListView shows nothing until the first submit.
     */
    private var rows: List<DebuggerRow> = emptyList()

    /**
     * Stores the given list reference as is and tells the ListView to ask again for the count,
     * view types and views.
     */
    fun submit(newRows: List<DebuggerRow>) {
        rows = newRows
        notifyDataSetChanged()
    }

    override fun getCount() = rows.size
    override fun getItem(position: Int) = rows[position]
    /**
     * Ids are just positions, so an id does not stay tied to the same row across submit calls.
     */
    override fun getItemId(position: Int) = position.toLong()
    /**
     * Must match the three TYPE_ constants, because ListView expects every type id to be at least
     * 0 and below this count. Adding a row kind means adding a constant and raising this number.
     */
    override fun getViewTypeCount() = 3
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is DebuggerRow.Section -> TYPE_SECTION
        is DebuggerRow.Centered -> TYPE_CENTERED
        is DebuggerRow.Detail -> TYPE_DETAIL
    }

    /**
     * Enablement is decided per row. areAllItemsEnabled returns false, so ListView asks isEnabled
     * for each position instead of treating every row as clickable.
     */
    override fun isEnabled(position: Int) = rows[position].isEnabled
    override fun areAllItemsEnabled() = false

    /**
     * Reuses convertView when its class fits the row kind and otherwise builds a new view. Type
     * ids keep recycled views within their own kind, so the cast normally succeeds. The fallback
     * covers a null convertView.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return when (val row = rows[position]) {
            is DebuggerRow.Section -> (convertView as? TextView ?: sectionView()).apply {
                text = row.title
            }

            is DebuggerRow.Centered -> (convertView as? TextView ?: centeredView()).apply {
                text = row.text
            }

            is DebuggerRow.Detail -> (convertView as? DetailRowView ?: DetailRowView(context)).apply {
                bind(row)
            }
        }
    }

    /**
     * Section header: small all-caps text placed at the bottom-start, with 24dp of top padding and
     * only 8dp of bottom padding, so it sits close to the rows it introduces.
     */
    private fun sectionView(): TextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setTextColor(color(R.color.cloudx_debugger_section_text))
        setBackgroundColor(color(R.color.cloudx_debugger_background))
        gravity = Gravity.START or Gravity.BOTTOM
        setPadding(dp(16), dp(24), dp(16), dp(8))
        minHeight = dp(50)
        isAllCaps = true
    }

    private fun centeredView(): TextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setTextColor(color(R.color.cloudx_debugger_section_text))
        setBackgroundColor(color(R.color.cloudx_debugger_background))
        gravity = Gravity.CENTER
        setPadding(dp(16), dp(16), dp(16), dp(16))
    }

    private fun color(id: Int) = context.getColor(id)

    /**
     * Converts dp to whole pixels and truncates the result. At density 2.625, dp(22) is 57.75 and
     * becomes 57.
     */
    private fun dp(value: Int) =
        (value * context.resources.displayMetrics.density).toInt()

    // Row view for detail rows; reused through convertView and rebound on each use.
    private class DetailRowView(context: Context) : LinearLayout(context) {
        private val title = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(context.getColor(R.color.cloudx_debugger_row_text))
        }
        private val subtitle = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        }
        private val value = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(context.getColor(R.color.cloudx_debugger_row_text))
            gravity = Gravity.END
        }
        // The image is set only in bind, from the row's status.
        private val status = ImageView(context)
        private val chevron = ImageView(context).apply {
            setImageResource(R.drawable.cloudx_ic_debugger_chevron)
        }

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(context.getColor(R.color.cloudx_debugger_row_background))
            minimumHeight = dp(56)
            setPadding(dp(16), dp(12), dp(16), dp(12))

            val texts = LinearLayout(context).apply {
                orientation = VERTICAL
                addView(title)
                addView(subtitle)
            }
            // Zero width with weight 1 gives the text column all the width left after the value,
            // status and chevron. Long titles then wrap instead of pushing the icons off the row.
            addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(
                value,
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(8)
                },
            )
            addView(
                status,
                LayoutParams(dp(22), dp(22)).apply {
                    marginStart = dp(12)
                },
            )
            addView(
                chevron,
                LayoutParams(dp(14), dp(22)).apply {
                    marginStart = dp(12)
                },
            )
        }

        // Sets every child on each call, because a recycled view still carries the previous row's
        // text, visibility and typeface. The title is bold only when a subtitle is shown.
        fun bind(row: DebuggerRow.Detail) {
            title.text = row.title
            title.setTypeface(null, if (row.subtitle != null) Typeface.BOLD else Typeface.NORMAL)

            subtitle.text = row.subtitle
            subtitle.visibility = if (row.subtitle != null) VISIBLE else GONE
            // Subtitle colour follows the tone: Neutral uses the section text colour and Error
            // uses the error colour.
            subtitle.setTextColor(
                context.getColor(
                    when (row.subtitleTone) {
                        DebuggerRow.Tone.Neutral -> R.color.cloudx_debugger_section_text
                        DebuggerRow.Tone.Error -> R.color.cloudx_debugger_error
                    },
                ),
            )

            value.text = row.value
            value.setTypeface(null, if (row.valueEmphasis) Typeface.BOLD else Typeface.NORMAL)
            value.visibility = if (row.value != null) VISIBLE else GONE

            // A null status hides the icon. The old drawable stays on the view but is not visible.
            status.visibility = if (row.status != null) VISIBLE else GONE
            row.status?.let {
                status.setImageResource(
                    when (it) {
                        DebuggerRow.Status.Ok -> R.drawable.cloudx_ic_debugger_check
                        DebuggerRow.Status.Warning -> R.drawable.cloudx_ic_debugger_warning
                        DebuggerRow.Status.Error -> R.drawable.cloudx_ic_debugger_x
                    },
                )
            }

            // INVISIBLE rather than GONE keeps the chevron's 14dp width and 12dp margin. This
            // keeps the value and status columns at the same position on clickable and
            // non-clickable rows.
            chevron.visibility = if (row.onClick != null) VISIBLE else INVISIBLE
        }

        private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    }

    /**
     * View type ids returned by getItemViewType. They must stay distinct and below
     * getViewTypeCount.
     */
    private companion object {
        const val TYPE_SECTION = 0
        const val TYPE_CENTERED = 1
        const val TYPE_DETAIL = 2
    }
}
