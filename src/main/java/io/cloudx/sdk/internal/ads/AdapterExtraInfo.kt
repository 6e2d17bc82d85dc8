/*
 * Copies and merges adapter Bundles so that stored extra info is detached from the Bundle objects
 * the adapter holds.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle

/** A copy of an adapter callback's extra info, so later changes by the adapter don't leak in. */
internal fun copyExtraInfo(extraInfo: Bundle?): Bundle? = extraInfo?.let { Bundle(it) }

/**
 * The extra info of an ad event: the load-time [base] with the event's own [override] on top;
 * null when neither has any.
 */
internal fun mergeEventExtraInfo(base: Bundle?, override: Bundle?): Bundle? {
    if (base == null) return copyExtraInfo(override)
    // Override entries replace base entries with the same key; only the copy is changed, never the
    // base itself.
    return Bundle(base).apply { override?.let { putAll(it) } }
}
