/*
 * Wraps a RemoteLogWiring as a no-argument () -> Unit function value.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.remotelog.RemoteLogWiring

/** Stops remote logging through [RemoteLogWiring.stop]. */
internal class InitializeRemoteLogStop(private val wiring: RemoteLogWiring) : () -> Unit {
    /**
     * No state is kept here, so each call reaches the wiring again.
     */
    override fun invoke() = wiring.stop()
}
