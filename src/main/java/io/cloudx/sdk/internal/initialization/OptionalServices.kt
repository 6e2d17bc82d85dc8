/*
 * Keeps the ilrd tracker, nefta service and arbiter service, building replacements through the
 * builder. Each replace clears the field under lifecycleLock, builds outside the lock, then
 * publishes only if stop has not run meanwhile. The mutex keeps install and reconcile passes from
 * interleaving.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdCarryState
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.nefta.CXNeftaService
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Store of the optional, replaceable SDK services, each built by [builder].
 * [install] and [reconcile] replace whole instances; [stop] tears them down.
 */
internal class OptionalServices(private val builder: OptionalServiceBuilder) {

  /**
   * Volatile so readers on any thread see the latest published instance; writes happen only under
   * lifecycleLock.
   */
  @Volatile
  var arbiterService: ArbiterService? = null
    private set

  @Volatile
  var ilrdTracker: IlrdTracker? = null
    private set

  @Volatile
  var neftaService: CXNeftaService? = null
    private set

  /**
   * Guarded by lifecycleLock; once true, no replacement publishes again.
   */
  private var stopped = false

  /**
   * Serializes whole install and reconcile passes; it is a suspending mutex because builder.nefta
   * suspends.
   */
  private val reconcileMutex = Mutex()

  private val lifecycleLock = Any()

  suspend fun install(config: Config) {
    reconcileMutex.withLock {
      replaceIlrd(config)
      replaceNefta(config)
      replaceArbiter(config)
    }
  }

  /**
   * Replaces the optional services whose config differs between [previous] and [current].
   */
  suspend fun reconcile(previous: Config, current: Config) {
    reconcileMutex.withLock {
      // ILRD is rebuilt only when the revenue endpoint appears or disappears, or when accountName
      // changes; e.g. null to a URL triggers a rebuild, one URL to another does not.
      if ((previous.sdkAdRevenueEndpointUrl == null) != (current.sdkAdRevenueEndpointUrl == null) ||
        previous.accountName != current.accountName
      ) {
        replaceIlrd(current)
      }
      if (previous.neftaInitUrl != current.neftaInitUrl || previous.country != current.country) {
        replaceNefta(current)
      }
      if (previous.arbiterEndpointUrl != current.arbiterEndpointUrl ||
        previous.arbiterTimeoutMs != current.arbiterTimeoutMs
      ) {
        replaceArbiter(current)
      }
    }
  }

  fun stop() {
    val pair = synchronized(lifecycleLock) {
      // Returns early on a second call, so teardown runs once.
      if (stopped) return
      stopped = true
      val services = ilrdTracker to neftaService
      ilrdTracker = null
      neftaService = null
      arbiterService = null
      services
    }
    // Old instances are shut down outside the lock; the arbiter is only dropped, with no stop
    // call.
    pair.first?.stop()
    pair.second?.cancel()
  }

  private suspend fun replaceIlrd(config: Config) {
    val old = synchronized(lifecycleLock) {
      if (stopped) return
      val tracker = ilrdTracker
      ilrdTracker = null
      tracker
    }
    // Carry the old tracker's state over to its replacement.
    val state: IlrdCarryState? = old?.handOff()
    val tracker = builder.ilrd(config)
    if (state != null) {
      tracker?.adopt(state)
    }
    val published = synchronized(lifecycleLock) {
      if (stopped) {
        false
      } else {
        ilrdTracker = tracker
        true
      }
    }
    // Covers stop() running while the tracker was being built: stop saw a null field, so the new
    // tracker must be stopped here.
    if (!published) {
      tracker?.stop()
    }
  }

  private suspend fun replaceNefta(config: Config) {
    val old = synchronized(lifecycleLock) {
      if (stopped) return
      val service = neftaService
      neftaService = null
      service
    }
    old?.cancel()
    val service = builder.nefta(config)
    val published = synchronized(lifecycleLock) {
      if (stopped) {
        false
      } else {
        neftaService = service
        true
      }
    }
    if (!published) {
      service?.cancel()
    }
  }

  private fun replaceArbiter(config: Config) {
    synchronized(lifecycleLock) {
      if (stopped) return
      arbiterService = null
    }
    val service = builder.arbiter(config)
    synchronized(lifecycleLock) {
      if (!stopped) {
        arbiterService = service
      }
    }
  }

  companion object {
    fun empty(): OptionalServices = OptionalServices(OptionalServiceBuilder.None)
  }
}
