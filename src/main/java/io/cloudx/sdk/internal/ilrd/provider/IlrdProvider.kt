/*
 * A common contract for revenue data sources, so the service can merge their flows and subscribe
 * or unsubscribe each one without knowing its SDK.
 */
package io.cloudx.sdk.internal.ilrd.provider

import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.flow.SharedFlow

/**
 * A source of impression-level revenue data: it emits [events] while subscribed.
 */
internal interface IlrdProvider {
    val platform: Platform
    val events: SharedFlow<IlrdProviderEvent>

    fun subscribe(): CXResult<Unit>
    fun unsubscribe(): CXResult<Unit>

    enum class Platform { AppLovin, LevelPlay, PublisherReported }
}
