/*
 * Exposes an ad's latest error as state that readers can check and collectors can watch.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import kotlinx.coroutines.flow.StateFlow

/** The last error an ad reported; null until it reports one. */
internal interface LastErrorEvent {
    val lastErrorEvent: StateFlow<CloudXError?>
}
