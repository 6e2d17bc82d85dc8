/*
 * Another no-argument wrapper around RemoteLogWiring, with the same body as
 * InitializeRemoteLogStop.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.remotelog.RemoteLogWiring

/** Stops remote logging through [RemoteLogWiring.stop]. */
internal class RemoteLogStopAction(private val wiring: RemoteLogWiring) : () -> Unit {
    /**
     * Holds no state, so repeated calls each reach the wiring.
     */
    override fun invoke() = wiring.stop()
}
