package io.cloudx.sdk.internal.debugger.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.R
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.MediationDebugger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch

/**
 * Base for every list-style screen of the Debugger.
 *
 * Subclasses describe WHAT their screen shows through these hooks; laying the screen out and
 * refreshing it while it is started is this class's job.
 */
internal abstract class DebuggerListActivity : ComponentActivity() {

    // One adapter for the whole lifecycle; each refresh submits new rows to it.
    private lateinit var adapter: DebuggerListAdapter

    /** Container shown below the last row of the list. */
    protected lateinit var footer: FrameLayout
        private set

    /** The most recent snapshot, kept so the rows can be rebuilt without collecting again. */
    private var lastSnapshot: DebuggerSnapshot? = null

    private var refreshJob: Job? = null

    protected val logger: CloudXLogger = CXLogger.forComponent(javaClass.simpleName)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session there is nothing to show; finishing before setContentView leaves
        // adapter and footer uninitialized, which is fine because no other hook runs once
        // finishing.
        if (!MediationDebugger.hasSession()) {
            // No live session — the system restored this screen after the process was killed.
            logger.i("No session; closing a screen the system restored")
            finish()
            return
        }

        // The first snapshot arrives only after onStart, so the title starts from null.
        title = screenTitle(null)
        actionBar?.setDisplayHomeAsUpEnabled(showsUpButton)

        adapter = DebuggerListAdapter(this)
        footer = FrameLayout(this)
        val list = ListView(this).apply {
            // Not selectable, so a click on the footer never reaches the row listener.
            addFooterView(footer, null, false)
            this.adapter = this@DebuggerListActivity.adapter
            divider = ColorDrawable(getColor(R.color.cloudx_debugger_divider))
            dividerHeight = 1
            setBackgroundColor(getColor(R.color.cloudx_debugger_background))
            cacheColorHint = Color.TRANSPARENT
            // Only Detail rows with an action respond; positions past the rows, such as the
            // footer, give no Detail.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                (this@DebuggerListActivity.adapter.getItem(position) as? DebuggerRow.Detail)?.onClick?.invoke()
            }
        }
        setContentView(
            FrameLayout(this).apply {
                addView(list)
            }
        )
        keepRowsClearOfTheSystemBars(list)
    }

    /** Pads the list by the system bar insets so its rows are not hidden behind them. */
    private fun keepRowsClearOfTheSystemBars(list: ListView) {
        // Rows scroll under the bars but can be scrolled clear of them.
        list.clipToPadding = false
        ViewCompat.setOnApplyWindowInsetsListener(list) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            // The insets are returned unconsumed, so other views still receive them.
            windowInsets
        }
    }

    override fun onStart() {
        super.onStart()
        // Conflated, a burst of changes during a slow refresh yields one more refresh, not one per
        // change.
        refreshJob = lifecycleScope.launch { changes.conflate().collect { refresh() } }
    }

    override fun onStop() {
        // Collecting stops while the screen is not started; the next onStart relaunches it, so no
        // changes are seen while stopped.
        refreshJob?.cancel()
        refreshJob = null
        super.onStop()
    }

    protected suspend fun refresh() {
        // Null snapshot = no live session; this screen is gone with it.
        val snapshot = MediationDebugger.snapshot(this) ?: run { finish(); return }
        // Saved before the rows are built so rerender works even if building throws.
        lastSnapshot = snapshot
        onSnapshot(snapshot)
        // The title may depend on the snapshot.
        title = screenTitle(snapshot)
        adapter.submit(rows(snapshot))
    }

    /** Rebuilds the rows from the last snapshot without waiting for the next change. */
    protected fun rerender() {
        // Before the first snapshot there is nothing to rebuild, so this does nothing.
        val lastSnapshot = lastSnapshot ?: return
        adapter.submit(rows(lastSnapshot))
    }

    /** Whether the action bar shows the Up arrow. */
    protected open val showsUpButton = true

    /** Up navigation closes the screen. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) { finish(); true } else super.onOptionsItemSelected(item)

    /** The title of this screen; called with null before the first snapshot arrives. */
    protected abstract fun screenTitle(snapshot: DebuggerSnapshot?): String

    /** The changes that trigger a refresh; collected, conflated, while the screen is started. */
    protected open val changes: Flow<Unit>
        get() = MediationDebugger.changes(this)

    /** React to a snapshot before rows are built. */
    protected open fun onSnapshot(snapshot: DebuggerSnapshot) {}

    /** Rows for the current snapshot. */
    protected abstract fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow>

    protected fun section(title: String): DebuggerRow.Section = DebuggerRow.Section(title)

    /**
     * @param value null shows "-", unless the row has a status or an action, which then stays
     * blank.
     */
    protected fun detail(
        title: String,
        value: String? = null,
        status: DebuggerRow.Status? = null,
        onClick: (() -> Unit)? = null,
    ) = DebuggerRow.Detail(
        title = title,
        value = value ?: if (status == null && onClick == null) "-" else null,
        status = status,
        onClick = onClick
    )

    /**
     * Null stays null so detail shows "-" or blank instead of a made-up answer.
     */
    protected fun Boolean?.yesNo(): String? = when (this) {
        null -> null
        true -> "true"
        false -> "false"
    }
}
