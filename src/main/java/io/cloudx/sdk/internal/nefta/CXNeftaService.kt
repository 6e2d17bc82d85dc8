package io.cloudx.sdk.internal.nefta

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.successOrNull
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Service that tracks Nefta session state by observing process lifecycle events.
 *
 * Listens to:
 * - [Lifecycle.Event.ON_START] — app came to foreground (or process restart): start or resume session.
 * - [Lifecycle.Event.ON_STOP] — app went to background: record last active timestamp.
 *
 * On ON_START, checks if 30 minutes have elapsed since the last ON_STOP. If so, a new session
 * is started (incrementing the session ID and calling /init); otherwise the current session is
 * resumed by updating the last active timestamp.
 *
 * The NUID from the init response is stored in the state and carried over to new sessions.
 *
 * @see CXNeftaStateRepository
 */
internal class CXNeftaService(
    private val stateRepo: CXNeftaStateRepository,
    private val requestProvider: CXNeftaRequestProvider,
    private val api: CXNeftaApi,
    scope: CoroutineScope = ThreadUtils.createIOScope("CXNeftaService"),
    appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    private val logger = CXLogger.forComponent("CXNeftaService")

    /**
     * Mutex protecting read-modify-write operations on the state.
     * All state mutations (via [incrementAndSnapshotState], [recordLastActive] and
     * [startOrResumeSession]) acquire this lock.
     */
    private val stateMutex = Mutex()

    /**
     * Long-running coroutine that observes process lifecycle events and
     * triggers session start/resume on ON_START and last-active recording on ON_STOP.
     */
    private val job: Job = scope.launch {
        logger.d("Nefta service active - observing ProcessLifecycleOwner")

        appLifecycleEvents.collect { currentEvent ->
            when (currentEvent) {
                Lifecycle.Event.ON_START -> {
                    logger.d("App foregrounded - starting or resuming session")
                    // Failures are caught per event so one bad start or stop never ends the
                    // collection and later lifecycle events are still handled.
                    runCatching { startOrResumeSession() }.onFailure { e ->
                        logger.e("Failed to start or resume session: ${e.message}")
                    }
                }

                Lifecycle.Event.ON_STOP -> {
                    logger.d("App backgrounded - recording last active timestamp")
                    runCatching { recordLastActive() }.onFailure { e ->
                        logger.e("Failed to record last active: ${e.message}")
                    }
                }

                else -> { /* ignore other lifecycle events */
                }
            }
        }
    }

    fun getState(): NeftaState = stateRepo.getState()

    // Stops lifecycle observation first so no further state writes are triggered, then cancels the
    // repository.
    fun cancel() {
        job.cancel()
        stateRepo.cancel()
    }

    /** Increments the ad opportunity ID, saves the state and returns it. */
    suspend fun incrementAndSnapshotState(): NeftaState {
        stateMutex.withLock {
            // Read and write happen under one lock, so concurrent callers each get a distinct
            // adOpportunityId.
            return getState().copy(
                adOpportunityId = getState().adOpportunityId + 1
            ).also {
                stateRepo.save(it)
            }
        }
    }

    /**
     * Called on ON_STOP: records the current timestamp as the last active time.
     */
    private suspend fun recordLastActive() {
        stateMutex.withLock {
            stateRepo.save(getState().copy(lastActiveTimestamp = clock()))
        }
    }

    /**
     * Called on ON_START: starts a new session or resumes the current one.
     *
     * If [NeftaState.lastActiveTimestamp] is 0 (first launch) or if 30+ minutes have elapsed,
     * starts a new session with an incremented session ID via /init.
     * Otherwise, resumes the current session by updating the last active timestamp only.
     */
    private suspend fun startOrResumeSession() {
        val now = clock()

        val shouldCreateNewSession: Boolean
        // The decision and the resume save happen under one lock so a concurrent ON_STOP cannot
        // slip a timestamp in between reading and writing.
        val state = stateMutex.withLock {
            getState().also { state ->
                val inactiveDuration = now - state.lastActiveTimestamp
                // A stored timestamp of 0 forces a new session even though the elapsed time would
                // also exceed the timeout; e.g. a gap of 1,800,000 ms or more (30 minutes) starts
                // a new session, 1,799,999 ms resumes.
                shouldCreateNewSession = state.lastActiveTimestamp == 0L
                        || inactiveDuration >= SESSION_TIMEOUT_MS

                if (!shouldCreateNewSession) {
                    logger.d("Session resumed (inactive ${inactiveDuration / 1000}s, within timeout)")
                    stateRepo.save(state.copy(lastActiveTimestamp = now))
                }
            }
        }

        if (shouldCreateNewSession) {
            // A timestamp of 0 means no session was ever recorded, so the first session gets ID 0
            // rather than continuing from a stored value; later timeouts advance by one, e.g. 4
            // becomes 5.
            val sessionId = if (state.lastActiveTimestamp == 0L) 0 else state.sessionId + 1

            // The network call runs outside the mutex so a slow /init never blocks ON_STOP
            // recording or ad opportunity increments; if it fails, the existing NUID is kept.
            val initNuid = initNeftaSession(
                nuid = state.nuid,
                sessionId = sessionId,
            ) ?: state.nuid

            // State is re-read under the lock rather than reusing the earlier snapshot, so fields
            // saved while /init was in flight are not overwritten except those set here.
            stateMutex.withLock {
                stateRepo.save(
                    getState().copy(
                        nuid = initNuid,
                        sessionId = sessionId,
                        lastActiveTimestamp = now,
                        sessionStartTimestamp = now,
                        adOpportunityId = 0,
                    )
                )
            }

            logger.d("New session started: sessionId=$sessionId, nuid=$initNuid")
        }
    }

    /**
     * Calls the Nefta /init endpoint and returns the NUID from the response.
     * Returns null if the call fails; the caller then keeps the existing NUID.
     */
    private suspend fun initNeftaSession(nuid: String, sessionId: Int): String? {
        val headers = requestProvider.buildHeaders(nuid)
        val body = requestProvider.buildInitRequest(nuid, sessionId)

        val result = api.init(body, headers)
        if (result is CXResult.Failure) {
            logger.w("Nefta init failed: ${result.error.formattedMessage}")
        }
        return result.successOrNull()?.nuid
    }
}

private val SESSION_TIMEOUT_MS = 30.minutes.inWholeMilliseconds

/**
 * Emits [Lifecycle.Event] values from [ProcessLifecycleOwner] (the app's foreground/background state).
 */
private fun processLifecycleEvents(): Flow<Lifecycle.Event> = callbackFlow {
    val lifecycle = ProcessLifecycleOwner.get().lifecycle
    val observer = LifecycleEventObserver { _, event -> trySend(event) }
    lifecycle.addObserver(observer)
    // Removing the observer when the collector is cancelled keeps the process lifecycle from
    // holding this flow alive.
    awaitClose { lifecycle.removeObserver(observer) }
}.buffer(Channel.BUFFERED).flowOn(Dispatchers.Main.immediate)
