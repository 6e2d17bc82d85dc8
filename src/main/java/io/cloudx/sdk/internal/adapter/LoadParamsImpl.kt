/*
 * Adapts a Boolean-returning lambda to CloudXAdapterLoadParams, invoking it on every
 * tryStartNetworkRequest call.
 */
package io.cloudx.sdk.internal.adapter

import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

internal class LoadParamsImpl(
    private val tryStartNetworkRequest: () -> Boolean,
) : CloudXAdapterLoadParams {
    override fun tryStartNetworkRequest(): Boolean = tryStartNetworkRequest.invoke()
}
