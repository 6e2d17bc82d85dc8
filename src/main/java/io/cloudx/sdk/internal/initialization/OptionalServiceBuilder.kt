package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.nefta.CXNeftaService

/**
 * Each builder returns null when its service should not run for the given config.
 */
internal interface OptionalServiceBuilder {

  /**
   * Builds [CXNeftaService] instance based on provided [config].
   */
  suspend fun nefta(config: Config): CXNeftaService?

  /**
   * Builds [IlrdTracker] instance based on provided [config].
   */
  fun ilrd(config: Config): IlrdTracker?

  /**
   * Builds arbiter service instance based on provided [config].
   */
  fun arbiter(config: Config): ArbiterService?

  /**
   * Default implementation of [OptionalServiceBuilder] that returns null for all services.
   */
  object None : OptionalServiceBuilder {
    override suspend fun nefta(config: Config): CXNeftaService? = null
    override fun ilrd(config: Config): IlrdTracker? = null
    override fun arbiter(config: Config): ArbiterService? = null
  }
}
