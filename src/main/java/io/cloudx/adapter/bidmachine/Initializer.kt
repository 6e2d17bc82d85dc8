/*
 * Starts the BidMachine SDK once and sends the result to every listener that asked while that
 * start was running. The pending list is also the lock that guards started. The first caller sets
 * started and goes on to read appID and call BidMachine.initialize. Later callers only join
 * pending and return. resolve empties the list and clears started, so a failed attempt can be
 * retried by the next call.
 */
package io.cloudx.adapter.bidmachine

import io.bidmachine.BidMachine
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer

/**
 * Initializes the BidMachine SDK for this adapter.
 */
internal object Initializer : CloudXAdapterInitializer() {

    private var started = false
    private val pending = mutableListOf<CloudXAdapterInitListener>()

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener

        // When the SDK is already up, the listener is not queued and is called right away, outside
        // the lock.
        val alreadyDone = synchronized(pending) {
            when {
                BidMachine.isInitialized() -> true
                else -> {
                    pending.add(listener)
                    // First caller kicks off the work; everyone else joins `pending`
                    if (!started) {
                        started = true
                        false
                    } else {
                        // This return leaves initialize from inside the lock; the listener is
                        // called later, when resolve runs for the attempt in progress.
                        return
                    }
                }
            }
        }
        if (alreadyDone) {
            listener.onInitialized()
            return
        }

        val sourceId = params.serverExtras.getString("appID")
        // A missing or empty appID fails every queued listener, not just the current caller.
        if (sourceId.isNullOrEmpty()) {
            resolve(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS
                    .toCloudXError("BidMachine source ID (appID) is missing")
            )
            return
        }

        try {
            BidMachine.setTestMode(params.testMode)
            BidMachine.initialize(params.context.applicationContext, sourceId) {
                resolve(error = null)
            }
        } catch (e: Exception) {
            params.logger.e("BidMachine initialization failed", e)
            resolve(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR
                    .toCloudXError("BidMachine initialization failed", e)
            )
        }
    }

    private fun resolve(error: CloudXError?) {
        val toResolve = synchronized(pending) {
            // Clearing started lets the next initialize call after a failure begin a fresh attempt
            // instead of waiting forever.
            started = false
            // The list is copied and cleared under the lock, and the callbacks run after the lock
            // is released, so listener code never runs while holding it.
            pending.toList().also { pending.clear() }
        }
        toResolve.forEach { listener ->
            if (error == null) listener.onInitialized() else listener.onInitializationFailed(error)
        }
    }
}
