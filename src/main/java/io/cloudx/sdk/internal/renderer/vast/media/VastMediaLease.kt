/*
 * Holds a cached file until release is called, which gives it back to the cache.
 */
package io.cloudx.sdk.internal.renderer.vast.media

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** A cached media [file] borrowed from [VastMediaCache]; [release] returns it, once. */
internal class VastMediaLease(
    val file: File,
    private val onRelease: () -> Unit,
) {
    /**
     * compareAndSet lets only the first release call run onRelease, even across threads; later
     * calls do nothing.
     */
    private val released = AtomicBoolean(false)

    fun release() {
        if (released.compareAndSet(false, true)) onRelease()
    }
}
