package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.withTestModeRevenue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Global [CloudXAdRevenueListener] registry for `CloudX.getInstance()`.
 *
 * Policies:
 * - **Test mode**: internal, global AND per-ad listeners receive a test-mode view
 *   (`revenue = 0.0`, `REVENUE_PRECISION_UNDEFINED`).
 * - **Identity-based de-dup**: same instance `register`d twice is notified once.
 * - Internal observers always run; the global pass is skipped if the ad's bidder is
 *   connector-disabled. Per-ad listeners always run.
 */
internal object AdRevenueDispatcher {

    private val logger = CXLogger.forComponent("AdRevenueDispatcher")
    private val globalListeners = CopyOnWriteArrayList<CloudXAdRevenueListener>()

    /**
     * Networks that report their own revenue to MMPs; global [CloudXAdRevenueListener]s
     * are not notified for ads whose bidder is one of them. Empty default ⇒ every ad
     * is forwarded.
     */
    @Volatile
    private var connectorDisabledBidders: Set<AdNetwork> = emptySet()

    /**
     * Internal observers — kept separately and notified before global listeners,
     * regardless of connector-disabled bidders.
     */
    private val internalObservers = CopyOnWriteArrayList<InternalAdRevenueObserver>()

    /**
     * Returns whether the SDK is currently in test mode. Evaluated each time a
     * revenue event is dispatched. Defaults to `false`.
     */
    @Volatile
    private var testModeProvider: () -> Boolean = { false }

    val size: Int get() = globalListeners.size

    /**
     * Sets the test-mode provider.
     */
    fun setTestModeProvider(provider: () -> Boolean) {
        testModeProvider = provider
    }

    /**
     * Sets the networks whose paid revenue is reported to MMPs by the network itself.
     * Global [CloudXAdRevenueListener] callbacks are suppressed for ads served by them.
     *
     * `emptySet()` disables suppression.
     */
    fun setConnectorDisabledBidders(networks: Set<AdNetwork>) {
        // A defensive copy, so later mutation of the caller's set cannot change suppression while
        // dispatch runs.
        connectorDisabledBidders = networks.toSet()
        if (networks.isNotEmpty()) {
            logger.d("Connector revenue disabled for: ${networks.joinToString { it.networkName }}")
        }
    }

    fun register(listener: CloudXAdRevenueListener) {
        // Internal observers take this branch before the global list, so they never end up among
        // global listeners and are never suppressed.
        if (listener is InternalAdRevenueObserver) {
            // The lock makes the identity check and the append atomic. The copy-on-write list
            // alone would let two concurrent registrations both pass none().
            synchronized(internalObservers) {
                if (internalObservers.none { it === listener }) {
                    internalObservers += listener
                    logger.d("Registered internal ad-revenue observer: ${listener.javaClass.name}")
                }
            }
            return
        }

        synchronized(globalListeners) {
            if (globalListeners.none { it === listener }) {
                globalListeners += listener
                logger.d("Registered global ad-revenue listener: ${listener.javaClass.name}")
            }
        }
    }

    fun unregister(listener: CloudXAdRevenueListener) {
        if (listener is InternalAdRevenueObserver) {
            synchronized(internalObservers) {
                internalObservers.removeAll { it === listener }
                // Returning inside the lock ends the call here, so an internal observer is never
                // looked up in the global list.
                return
            }
        }
        synchronized(globalListeners) {
            globalListeners.removeAll { it === listener }
        }
    }

    /**
     * Dispatch a single revenue event to all listeners.
     *
     * Order:
     * 1. Per-ad listener ([perAdListener]), if set.
     * 2. Internal observers.
     * 3. Global listeners — unless the ad's bidder is connector-disabled.
     *
     * All sites are guarded via `notify()`: a throwing or `LinkageError`-raising
     * listener cannot break or skip other listeners.
     *
     * @param cloudXAd  The ad that was revenue-bearing (non-null).
     * @param perAdListener  The per-ad listener, if any. If null, step 1 is skipped.
     */
    fun dispatch(cloudXAd: CloudXAd, perAdListener: CloudXAdRevenueListener?) {
        // In test mode, switch to the test-mode view before any listener sees it,
        // so every path observes the same revenue=0 + undefined-precision shape.
        val ad = forTestModeIfNeeded(cloudXAd)
        // 1. Per-ad listener (highest specificity)
        if (perAdListener != null) {
            notify(perAdListener, ad)
        }

        // 2. Internal observers
        // Always notified.
        for (observer in internalObservers) {
               // Iteration works on a snapshot of the copy-on-write list, so a listener that
               // unregisters itself during the callback does not disturb this pass.
               notify(observer, ad)
        }

        // 3. Global listeners (lowest specificity). Skipped when the ad's bidder
        // reports its own revenue to MMPs.
        if (!connectorRevenueDisabledFor(ad)) {
            for (listener in globalListeners) {
                notify(listener, ad)
            }
        }
    }

    /**
     * Per-ad-only delivery: applies the same test-mode view and failure guard as
     * [dispatch], but notifies only [listener].
     */
    fun dispatchToAdListener(cloudXAd: CloudXAd, listener: CloudXAdRevenueListener?) {
        val ad = forTestModeIfNeeded(cloudXAd)
        if (listener != null) {
            notify(listener, ad)
        }
    }

    /**
     * True when [cloudXAd]'s bidder is in [connectorDisabledBidders], matched either by
     * parsing the bidder name via [toAdNetwork] or by case-insensitive network name.
     */
    private fun connectorRevenueDisabledFor(cloudXAd: CloudXAd): Boolean {
        val disabledBidders = connectorDisabledBidders
        if (disabledBidders.isEmpty()) return false
        val bidder = cloudXAd.networkName
        // With, say, {X} disabled and an empty bidder, toAdNetwork is never consulted, so an
        // unknown bidder cannot be matched by accident.
        if (bidder.isBlank()) return false  // no bidder recorded — never suppress on no evidence

        val disabled = disabledBidders.any {
            // Two ways to match: the parsed enum, or its display name ignoring case. For example,
            // "appLovin" matches a network whose networkName is "AppLovin" even if parsing fails.
            bidder.toAdNetwork() == it || it.networkName.equals(bidder, ignoreCase = true)
        }
        if (disabled) {
            logger.d(
                "Ad revenue not forwarded to connectors: bidder reports its own revenue to MMPs " +
                    "(adUnitId=${cloudXAd.adUnitId}, bidder=$bidder)"
            )
        }
        return disabled
    }

    /**
     * When [testModeProvider] reports test mode, warns and returns a test-mode view
     * built via [withTestModeRevenue]. Otherwise returns the original unchanged.
     */
    private fun forTestModeIfNeeded(cloudXAd: CloudXAd): CloudXAd {
        // The provider is called on every dispatch, so switching test mode takes effect on the
        // next event without re-registering anything.
        if (!testModeProvider()) return cloudXAd

        logger.w(
            "Test mode: revenue callbacks delivered with revenue=0 precision=undefined " +
                "(adUnitId=${cloudXAd.adUnitId}, placement=${cloudXAd.placement}, " +
                "bidder=${cloudXAd.networkName})"
        )
        return cloudXAd.withTestModeRevenue()
    }

    /**
     * Guarded call: a [LinkageError] or [Exception] thrown by the listener is caught
     * so it can't skip other listeners, and is reported as a telemetry event.
     */
    private fun notify(listener: CloudXAdRevenueListener, cloudXAd: CloudXAd) {
        try {
            listener.onAdRevenuePaid(cloudXAd)
        } catch (e: LinkageError) {
            reportFailure(listener, e.message ?: "link failure", e)
        } catch (e: Exception) {
            // A null message falls back to the exception's simple class name, so telemetry never
            // carries an empty errorMessage.
            reportFailure(listener, e.message ?: e.javaClass.simpleName, e)
        }
    }

    /**
     * No lock is taken here, so a register running at the same moment may survive the clear.
     */
    fun clear() {
        globalListeners.clear()
        // Also clear internal observers and reset state.
        internalObservers.clear()
        // Reset test mode
        testModeProvider = { false }
        // Clear connector disable state
        connectorDisabledBidders = emptySet()
    }

    /**
     * Logs the failure and tracks it as `GlobalAdRevenueListenerError`, labeled by
     * the listener's class name.
     */
    private fun reportFailure(listener: CloudXAdRevenueListener, message: String, cause: Throwable) {
        val listenerClass = listener.javaClass.name
        // The same message is used for per-ad and internal observer failures too, not only global
        // listeners.
        logger.e("Global ad-revenue listener threw, skipping: $listenerClass", cause)
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.GlobalAdRevenueListenerError(
                listenerClass = listenerClass,
                error = TelemetryError(
                    code = CloudXErrorCode.INTERNAL_ERROR.code,
                    description = message,
                    details = cause.toString()
                )
            )
        )
    }
}
