/*
 * Holds the NeftaState in memory and mirrors each saved state into a private SharedPreferences
 * file. create reads the stored values on the IO context and is the only way to build an instance.
 * After that, getState answers from memory, and save updates memory at once and queues a
 * background write.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The [NeftaState], kept in memory and persisted in the app's preferences so a session survives
 * a process restart. Writes run in the background; [cancel] stops those not yet done.
 */
internal class CXNeftaStateRepository private constructor(
    private val prefs: SharedPreferences,
    initial: NeftaState,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CXNeftaStateRepository"),
) {
    /**
     * Volatile, so that a state saved on one thread is seen by getState on any other thread.
     */
    @Volatile
    private var state: NeftaState = initial

    fun getState(): NeftaState = state

    fun save(state: NeftaState) {
        // Memory is updated before the write is queued, so getState reflects the save even while
        // persisting is pending.
        this.state = state
        // Each write stores the state current when it runs, so a late write never goes back.
        scope.launch { write(this@CXNeftaStateRepository.state) }
    }

    fun cancel() {
        // After this, save still changes the in-memory state, but its write is launched into a
        // cancelled scope and never reaches storage.
        scope.cancel()
    }

    private fun write(state: NeftaState) {
        // commit writes synchronously, blocking only the background coroutine that runs write.
        prefs.edit()
            .putString(KEY_NUID, state.nuid)
            .putInt(KEY_SESSION_ID, state.sessionId)
            .putInt(KEY_AD_OPPORTUNITY_ID, state.adOpportunityId)
            .putLong(KEY_LAST_ACTIVE, state.lastActiveTimestamp)
            .putLong(KEY_SESSION_START, state.sessionStartTimestamp)
            .commit()
    }

    companion object {
        /**
         * These key names are the persisted format; renaming one makes create read that value as
         * its default.
         */
        private const val PREFS_NAME = "cloudx_nefta"
        private const val KEY_NUID = "nuid"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_AD_OPPORTUNITY_ID = "ad_opportunity_id"
        private const val KEY_LAST_ACTIVE = "last_active_timestamp"
        private const val KEY_SESSION_START = "session_start_time"

        /** Reads the stored state (off the main thread). */
        suspend fun create(context: Context): CXNeftaStateRepository = withIOContext {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Missing keys fall back to the same values as the NeftaState defaults, so a first run
            // reads as an empty state.
            val stored = NeftaState(
                nuid = prefs.getString(KEY_NUID, null).orEmpty(),
                sessionId = prefs.getInt(KEY_SESSION_ID, 0),
                adOpportunityId = prefs.getInt(KEY_AD_OPPORTUNITY_ID, 0),
                lastActiveTimestamp = prefs.getLong(KEY_LAST_ACTIVE, 0L),
                sessionStartTimestamp = prefs.getLong(KEY_SESSION_START, 0L),
            )
            CXNeftaStateRepository(prefs, stored)
        }
    }
}
