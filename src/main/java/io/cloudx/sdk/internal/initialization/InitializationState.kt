/*
 * Three-state initialization lifecycle; only Initialized holds the SDK context and derived
 * configuration.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.CXSdkConfiguration
import io.cloudx.sdk.internal.CXSdkContext

internal sealed class InitializationState {
  data object Uninitialized : InitializationState()
  data object Initializing : InitializationState()
  data class Initialized(val sdkContext: CXSdkContext) : InitializationState() {
    /**
     * Wrapped once per state object, at construction time.
     */
    val configuration: CXSdkConfiguration = CXSdkConfiguration(sdkContext.config)
  }
}
