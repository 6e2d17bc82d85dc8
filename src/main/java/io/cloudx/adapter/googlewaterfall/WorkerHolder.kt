/*
 * Shares one worker reference between initialization and the adapters. Volatile makes a set on one
 * thread visible to a get on another.
 */
package io.cloudx.adapter.googlewaterfall

import io.cloudx.adapter.googlecommon.GooglePrefetchWorker

/** The prefetch worker the last initialization started, which the serving adapters take fills from. */
internal object WorkerHolder {
    @Volatile
    private var worker: GooglePrefetchWorker? = null

    fun get(): GooglePrefetchWorker? = worker

    fun set(worker: GooglePrefetchWorker?) {
        this.worker = worker
    }
}
