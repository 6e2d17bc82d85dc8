package io.cloudx.sdk.internal.common.service

/** Marker returned by [AppBackgroundLatch.mark]: backgrounded-now + stop-count + known-latch. */
internal data class BackgroundMark(
    val backgrounded: Boolean,
    val stops: Long,
    val known: Boolean,
)
