/*
 * Runs submitted tasks one at a time, in submission order, through the injected dispatcher.
 * execute enqueues under the lock and dispatches a drain only when none is pending. drain pops
 * tasks until the queue is empty and passes each task's Exception to onTaskFailure.
 */
package io.cloudx.sdk.internal.ads.banner

/**
 * Queue-based serial lifecycle executor that preserves FIFO task ordering while
 * draining work through an injectable dispatcher.
 */
internal class SerialLifecycleExecutor(
    private val dispatch: (() -> Unit) -> Unit,
    private val onTaskFailure: (Exception) -> Unit,
) {
    private val lock = Any()
    private val tasks = ArrayDeque<() -> Unit>()
    /**
     * True while a drain is dispatched or running, so at most one drain runs at a time.
     */
    private var drainScheduled = false

    fun execute(task: () -> Unit) {
        val shouldSchedule = synchronized(lock) {
            tasks += task
            if (drainScheduled) {
                false
            } else {
                drainScheduled = true
                true
            }
        }

        if (shouldSchedule) {
            dispatch { drain() }
        }
    }

    private fun drain() {
        // A non-Exception Throwable stops the loop but is held until drainScheduled is reset, so
        // later execute calls can still schedule.
        val failure = try {
            while (true) {
                val task = synchronized(lock) {
                    tasks.removeFirstOrNull()
                } ?: break
                try {
                    task()
                } catch (e: Exception) {
                    onTaskFailure(e)
                }
            }
            null
        } catch (throwable: Throwable) {
            throwable
        }

        // Tasks enqueued after the last removeFirstOrNull saw drainScheduled true and did not
        // dispatch, so this check runs them in a new pass.
        val shouldSchedule = synchronized(lock) {
            drainScheduled = false
            if (tasks.isEmpty()) {
                false
            } else {
                drainScheduled = true
                true
            }
        }

        if (shouldSchedule) {
            dispatch { drain() }
        }

        failure?.let { throw it }
    }
}
