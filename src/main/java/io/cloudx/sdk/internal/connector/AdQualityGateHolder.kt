package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdWrapper
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The process-wide registration slot for the one active third-party ad-quality
 * connector. At most one [CloudXAdQualityGate] is held per process.
 *
 * Failures thrown by the gate are caught and logged, never propagated to the caller.
 */
internal object AdQualityGateHolder {

    private val logger = CXLogger.forComponent("AdQualityGateHolder")

    @Volatile
    private var gate: CloudXAdQualityGate? = null

    fun get(): CloudXAdQualityGate? = gate

    fun register(newGate: CloudXAdQualityGate?) {
        // Re-registering the same instance is a no-op, so nothing is logged twice. This path takes
        // no lock, so it can overwrite a gate that registerIfAbsent has just stored.
        if (newGate === gate) return
        gate = newGate
        if (newGate != null) {
            logger.d("Ad-quality gate registered: ${newGate.javaClass.name}")
        } else {
            logger.d("Ad-quality gate cleared")
        }
    }

    /** Serializes check-then-set in [registerIfAbsent]. */
    private val slotLock = Any()

    /**
     * Stores [newGate] into the slot ONLY if the slot is still empty, so that
     * discovery never replaces a gate that was already registered.
     *
     * The check and the set happen under one lock, so concurrent callers of this
     * method cannot both see an empty slot: whoever takes the lock first wins,
     * and the loser observes the winner's gate and skips.
     *
     * @param newGate gate to register.
     * @return true iff [newGate] was stored (slot was empty).
     */
    fun registerIfAbsent(newGate: CloudXAdQualityGate): Boolean = synchronized(slotLock) {
        if (gate == null) {
            gate = newGate
            logger.d("Ad-quality gate registered: ${newGate.javaClass.name}")
            true
        } else {
            false
        }
    }

    fun clear() = register(null)

    // =========================================================================
    // Revoke entry point
    //
    // [AdWrapper.adQualityRevoker] is a capability slot on the wrapper.
    // buildRevoke returns a per-wrapper CAS latch so a served creative is
    // revoked at most once; anything the revoker throws is caught and logged.
    // =========================================================================

    /**
     * Builds an idempotent revoker for [wrapper]'s served creative. The revoker
     * is looked up on the wrapper when invoked; if the wrapper carries none,
     * invoking it does nothing.
     */
    fun buildRevoke(wrapper: AdWrapper): (String?) -> Unit {
        // One latch per built closure: two closures built for the same wrapper each revoke once.
        val latch = AtomicBoolean(false)
        return { reason ->
            if (latch.compareAndSet(false, true)) {
                try {
                    wrapper.adQualityRevoker?.invoke(reason.orEmpty())
                } catch (t: Throwable) {
                    logger.e("Ad-quality revoke threw", t)
                }
            }
        }
    }

    // =========================================================================
    // Lifecycle-notification entry points
    //
    // Fail-open: every gate call sits in catch(Throwable) — a throwing gate
    // never propagates into SDK callback machinery. CancellationException is
    // rethrown so coroutine cancellation still works.
    // =========================================================================

    private inline fun notify(
        wrapper: AdWrapper,
        block: (CloudXAdQualityGate, CloudXAdQualityRequest) -> Unit
    ) {
        // The gate is read once into a local so a concurrent clear cannot null it between the
        // check and the call.
        val g = gate ?: return
        // Wrappers with no request, including destroyed ones, get no callbacks.
        val request = wrapper.adQualityRequest ?: return

        try {
            block(g, request)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            logger.e("Ad-quality gate lifecycle callback threw", t)
        }
    }

    fun notifyDisplayed(wrapper: AdWrapper) = notify(wrapper) { g, request ->
        g.onAdDisplayed(request)
    }

    fun notifyClicked(wrapper: AdWrapper) = notify(wrapper) { g, request ->
        g.onAdClicked(request)
    }

    fun notifyClosed(wrapper: AdWrapper) = notify(wrapper) { g, request ->
        g.onAdClosed(request)
    }

    /** Notifies the gate that the ad was destroyed, then drops the wrapper's ad-quality refs. */
    fun notifyDestroyed(wrapper: AdWrapper) {
        notify(wrapper) { g, request -> g.onAdDestroyed(request) }
        // Cleared after the gate is notified, so the gate still receives the request.
        wrapper.adQualityRequest = null
        // Dropping the revoker makes any built revoke closure a silent no-op from now on, even if
        // its latch was never set.
        wrapper.adQualityRevoker = null
    }
}
