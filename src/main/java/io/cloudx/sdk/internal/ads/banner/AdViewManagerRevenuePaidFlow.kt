/*
 * Adapts a banner wrapper event flow into a revenue-paid-only flow by collecting the source
 * through the revenue-paid filter.
 */
package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AdViewManagerRevenuePaidFlow(private val flow: Flow<AdViewWrapperEvent>) : Flow<AdViewWrapperEvent.RevenuePaid> {
    override suspend fun collect(collector: FlowCollector<AdViewWrapperEvent.RevenuePaid>) {
        // Other event types are dropped here without reaching the caller's collector.
        flow.collect(AdViewManagerRevenuePaidFilter(collector))
    }
}
