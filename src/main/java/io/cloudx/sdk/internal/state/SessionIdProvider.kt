/*
 * Each call returns a fresh random UUID string; nothing is stored.
 */
package io.cloudx.sdk.internal.state

import io.cloudx.sdk.internal.util.randomUUID

/** Mints the id of an SDK session (one per config service). */
object SessionIdProvider {
    fun newSessionId(): String = randomUUID()
}
