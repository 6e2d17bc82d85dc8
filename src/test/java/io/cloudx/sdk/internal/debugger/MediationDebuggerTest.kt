/*
 * Drives the mediation debugger end to end under Robolectric. StandInSdk initializes the SDK with
 * its own server, and CloudX opens the debugger. Each screen is then built from the intent the
 * application last started, and its ListView rows are read or tapped. Screens fill their rows
 * asynchronously, so every step polls with StandInSdk.runUntil before it asserts. The helpers rely
 * on one layout: the list is the first child of the content view's first child, and the adapter's
 * last item is a footer.
 */
package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.ShadowBrowser
import io.cloudx.sdk.StandInSdk
import io.cloudx.sdk.internal.debugger.ui.DebuggerActivity
import io.cloudx.sdk.internal.debugger.ui.DebuggerRow
import io.cloudx.sdk.internal.renderer.CloudXFullscreenActivity
import io.cloudx.sdk.internal.util.ContextSingleton
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The debugger's screens as an app opens them through [CloudX.showMediationDebugger], against the stand-in ad server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBrowser.Page::class])
class MediationDebuggerTest {

    /**
     * Started activities are recorded on this application's shadow, which is where nextStarted()
     * reads intents.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every helper below depends on this path through the view tree, so a layout change breaks
     * them all.
     */
    private fun Activity.list(): ListView =
        (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ListView

    /** The rows shown, less the footer. */
    private fun Activity.rows(): List<DebuggerRow> =
        list().adapter.let { adapter -> (0 until adapter.count - 1).map { adapter.getItem(it) as DebuggerRow } }

    /**
     * Sections and details both carry a title; any other row kind maps to null.
     */
    private fun Activity.titles() = rows().map { (it as? DebuggerRow.Section)?.title ?: (it as? DebuggerRow.Detail)?.title }

    private fun Activity.row(title: String) = rows().filterIsInstance<DebuggerRow.Detail>().firstOrNull { it.title == title }

    /**
     * The double !! fails the test at this step if the row is absent or has no click handler.
     */
    private fun Activity.tap(title: String) = row(title)!!.onClick!!.invoke()

    /**
     * The title is the assertion message, so a timeout names the missing row.
     */
    private fun Activity.awaitRow(title: String) = assertTrue(title, StandInSdk.runUntil { row(title) != null })

    /** Creates the activity [intent] names and waits for its first rows. */
    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            .also { screen -> StandInSdk.runUntil { screen.rows().isNotEmpty() } }

    /**
     * peek does not consume the intent while waiting. nextStartedActivity then removes it, so each
     * call returns the next new intent.
     */
    private fun nextStarted(): Intent {
        StandInSdk.runUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun theDebuggerOpensAfterInitWithItsRowsAndLoadsTestAds() = StandInSdk().use { sdk ->
        val adUnitCount = sdk.configuration!!.adUnitConfigurations.size
        CloudX.showMediationDebugger(app)
        val root = open(nextStarted())
        assertTrue(root is DebuggerActivity)
        assertTrue(root.titles().containsAll(listOf("APP INFO", "CLOUDX", "PRIVACY", "ADS", "COMPLETED SDK INTEGRATIONS")))
        assertEquals("Stand-in publisher (acc-standin)", root.row("Account")!!.value)
        assertEquals("Built-in renderer", root.row("CloudX")!!.subtitle)

        root.tap("View Ad Units ($adUnitCount)")
        val units = open(nextStarted())
        assertEquals(adUnitCount, units.titles().size)
        // Ad unit titles are expected in sorted order.
        assertEquals(units.titles().sortedBy { it }, units.titles())

        // A banner loads in place; a rewarded ad loads, then shows over the debugger.
        units.tap("Banner")
        val banner = open(nextStarted())
        banner.tap("Load")
        banner.awaitRow("Winning Bidder")
        assertEquals("cloudx", banner.row("Winning Bidder")!!.value)

        units.tap("Rewarded")
        val rewarded = open(nextStarted())
        rewarded.tap("Load")
        rewarded.awaitRow("Show")
        // The Show row can appear before it is clickable; wait until the load enables it.
        assertTrue(StandInSdk.runUntil { rewarded.row("Show")!!.onClick != null })
        rewarded.tap("Show")
        // The rewarded ad starts CloudXFullscreenActivity, and building it from that intent is how
        // the ad gets shown here.
        val shown = Robolectric.buildActivity(CloudXFullscreenActivity::class.java, nextStarted()).setup()
        rewarded.awaitRow("Displayed")
        // Finishing and tearing down the full-screen activity is what lets the ad report Hidden.
        shown.get().finish()
        shown.pause().stop().destroy()
        rewarded.awaitRow("Hidden")
        // Events are expected newest first, with Hidden above Displayed above Show requested.
        assertEquals(listOf("Hidden", "Displayed", "Show requested"), rewarded.rows().filterIsInstance<DebuggerRow.Detail>()
            .map { it.title }.dropWhile { it != "Hidden" }.take(3))

        root.tap("CloudX")
        val network = open(nextStarted())
        assertEquals("CloudX", network.title)
        assertTrue(network.titles().containsAll(listOf("INTEGRATION", "STATUS", "SUPPORTED FORMATS", "Compatible with this SDK")))

        // Menu item 1 shares a text report. The started intent wraps the sharing intent in
        // EXTRA_INTENT, which carries the text.
        shadowOf(root).clickMenuItem(1)
        val report = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report, report.contains("Account: Stand-in publisher (acc-standin)") && report.contains("AD UNITS ($adUnitCount)"))
    }

    @Test
    fun theScreensCloseWithoutASession() {
        // Without an SDK session, the activity finishes itself during setup.
        assertTrue(Robolectric.buildActivity(DebuggerActivity::class.java).setup().get().isFinishing)

        // use() closes the SDK once the screen is open, and the screen is then expected to finish.
        val screen = StandInSdk().use { open(Intent(app, DebuggerActivity::class.java)) }
        assertTrue(StandInSdk.runUntil { screen.isFinishing })
    }

    @Test
    fun aTestModeRequestGoesWithTheNextConfigFetchOnly() {
        // Gives one Boolean per /init request, true when that request's body forces test mode.
        fun sentTestMode(sdk: StandInSdk) = sdk.server.requestsTo("/init").map { it.body.contains("\"forceTestMode\":true") }
        StandInSdk().use { sdk ->
            // The store is one per process, bound to the first application; Robolectric gives each test a new one.
            val store = DebuggerTestModeStore::class.java.getDeclaredField("singleton").apply { isAccessible = true }.get(null)
            // Clearing the singleton's instance field lets this test's application bind a new
            // store.
            ContextSingleton::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(store, null)

            runBlocking { MediationDebugger.requestTestMode(app) }
            assertEquals(true, runBlocking { MediationDebugger.snapshot(app) }!!.forceTestMode)
            // The request is stored, but this session, already initialized, does not send it.
            assertFalse(true in sentTestMode(sdk))
        }
        // Sent even though the config of the first run is cached, and only once.
        StandInSdk().use { sdk -> assertEquals(true, sentTestMode(sdk).firstOrNull()) }
        // Once sent, the stored request is consumed.
        assertNull(DebuggerTestModeStore.instance(app).peek())
        // So a third session sends nothing.
        StandInSdk().use { sdk -> assertFalse(true in sentTestMode(sdk)) }
    }
}
