/*
 * Holds the SDK's init state as a StateFlow that moves from Uninitialized to Initializing, then to
 * Initialized, or back to Uninitialized on failure. initialize runs inside a scope created by
 * ThreadUtils.createMainScope. compareAndSet lets exactly one caller run InitializationService,
 * while the others suspend until the state settles. Every caller then builds its result from the
 * final state. deinitialize resets the state and discards the old context. One lazily created
 * instance serves the whole process.
 */
package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The SDK's process-wide state: uninitialized, initializing, or initialized with the
 * [CXSdkContext] every ad reads. Ads created before init wait for [initState] to become
 * initialized.
 */
internal class CXSdk private constructor(
    private val initializationService: InitializationService = InitializationService(),
) {
    private val logger = CXLogger.forComponent("CXSdk")
    private val scope = ThreadUtils.createMainScope("CXSdk")
    private val state = MutableStateFlow<InitializationState>(InitializationState.Uninitialized)

    /**
     * Volatile because one coroutine writes it and others read it. It lets a caller that only
     * waited report the same error as the caller that ran init.
     */
    @Volatile
    private var lastError: CloudXError? = null

    val initState: StateFlow<InitializationState> = state.asStateFlow()

    /** The context of the initialized SDK; null before init and after deinitialize. */
    val sdkContext: CXSdkContext?
        get() = (state.value as? InitializationState.Initialized)?.sdkContext

    /**
     * Initializes the SDK for [appKey] once. A call while another is initializing waits for it
     * and gets its outcome; a call once initialized gets the current state.
     */
    fun initialize(
        context: Context,
        appKey: String,
        pluginVersion: String?,
        onResult: (CXResult<InitializationState.Initialized>) -> Unit,
    ) {
        scope.launch {
            // compareAndSet is atomic: of two overlapping calls only one flips Uninitialized to
            // Initializing and runs the service, and the other takes the waiting branch.
            if (state.compareAndSet(InitializationState.Uninitialized, InitializationState.Initializing)) {
                val result = try {
                    // Passes the application context, so the service never receives the caller's
                    // Activity.
                    initializationService.initialize(context.applicationContext, appKey, pluginVersion)
                } catch (e: Exception) {
                    // A thrown exception becomes a Failure, so the state still leaves Initializing
                    // and waiting callers are released.
                    CXResult.Failure(e.toCloudXError())
                }
                when (result) {
                    is CXResult.Success -> state.value = InitializationState.Initialized(result.value)
                    is CXResult.Failure -> {
                        // The error is stored before the state is reset, so a waiter woken by that
                        // reset already finds it.
                        lastError = result.error
                        logger.e("Initialization failed: ${result.error.formattedMessage}")
                        // Returning to Uninitialized rather than to a failed state lets a later
                        // initialize call retry.
                        state.value = InitializationState.Uninitialized
                    }
                }
            } else {
                // Suspends until the running initialization settles; when the state is already
                // Initialized it returns at once.
                state.first { it !is InitializationState.Initializing }
            }
            // Both branches end here. Initialized gives Success. Anything else gives lastError, or
            // NOT_INITIALIZED when no failure was ever recorded, for example after a deinitialize
            // between the reset and this read.
            when (val outcome = state.value) {
                is InitializationState.Initialized -> onResult(CXResult.Success(outcome))
                else -> onResult(CXResult.Failure(lastError ?: CloudXErrorCode.NOT_INITIALIZED.toCloudXError()))
            }
        }
    }

    /** Discards the SDK context; ads need a new initialization afterwards. */
    fun deinitialize() {
        // The old state is captured first, so readers of sdkContext see null before discard runs
        // on its context.
        val initialized = state.value as? InitializationState.Initialized
        state.value = InitializationState.Uninitialized
        initialized?.sdkContext?.discard()
        logger.i("Deinitialized")
    }

    companion object {
        /**
         * Kept as a Lazy object so instanceOrNull can ask isInitialized without creating the SDK.
         */
        private val lazyInstance = lazy { CXSdk() }

        val instance: CXSdk by lazyInstance

        /** The SDK if anything has created it yet, without creating it. */
        val instanceOrNull: CXSdk?
            get() = if (lazyInstance.isInitialized()) lazyInstance.value else null
    }
}
