/*
 * Forwards only revenue-paid banner wrapper events to the wrapped collector and drops every other
 * event type, so downstream code sees a single event kind.
 */
package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.FlowCollector

internal class AdViewManagerRevenuePaidFilter(
    private val collector: FlowCollector<AdViewWrapperEvent.RevenuePaid>
) : FlowCollector<AdViewWrapperEvent> {
    override suspend fun emit(value: AdViewWrapperEvent) {
        if (value is AdViewWrapperEvent.RevenuePaid) {
            collector.emit(value)
        }
    }
}
