/*
 * One provider exists per process, through ContextSingleton. load reads on IO through reflection,
 * chaining AppSet.getClient, getAppSetIdInfo and a blocking Tasks.await, and then memoizes the id.
 * A separate read flag lets a null result count as cached, so an absent or failed read is not
 * repeated.
 */
package io.cloudx.sdk.internal.appsetid

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.TimeUnit

/**
 * Reads the app set id through Google Play services' app set client, which the SDK doesn't
 * bundle: it is looked up by name, and an app without it reports none (null). The first read is
 * kept for the rest of the process.
 */
class AppSetIdProvider(private val context: Context) {

    private val logger: CloudXLogger = CXLogger.forComponent("AppSetIdProvider")

    /**
     * Needed besides appSetId because null is a valid result. appSetId alone could not tell "not
     * read yet" from "read, and there is none".
     */
    @Volatile
    private var read = false

    @Volatile
    private var appSetId: String? = null

    suspend fun warmUp() {
        load()
    }

    /** Runs on IO: the client's task is awaited blocking, for at most [TASK_TIMEOUT_MS]. */
    suspend fun load(): String? = if (read) appSetId else withIOContext {
        // appSetId is written before read is set. Both are volatile, so a caller that sees read as
        // true also sees the stored id.
        readAppSetId().also {
            appSetId = it
            read = true
        }
    }

    private fun readAppSetId(): String? = try {
        // getClient is static and takes the context. The returned client is the receiver for
        // getAppSetIdInfo, which returns a task.
        val client = Class.forName("$GMS_APPSET.AppSet").getMethod("getClient", Context::class.java).invoke(null, context)
        val task = Class.forName("$GMS_APPSET.AppSetIdClient").getMethod("getAppSetIdInfo").invoke(client)
        val taskClass = Class.forName("$GMS_TASKS.Task")
        // Tasks.await is static and blocking, hence the null receiver and the IO context. It is
        // called with the 5000 ms timeout in milliseconds.
        val info = Class.forName("$GMS_TASKS.Tasks")
            .getMethod("await", taskClass, Long::class.javaPrimitiveType, TimeUnit::class.java)
            .invoke(null, task, TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        // getId is called on the AppSetIdInfo that the awaited task produced.
        Class.forName("$GMS_APPSET.AppSetIdInfo").getMethod("getId").invoke(info) as String?
    } catch (e: ClassNotFoundException) {
        logger.d("Play services app set not present; no app set id")
        null
    } catch (e: Exception) {
        // Includes the task's own failure or timeout, wrapped by invoke.
        logger.w("App set id unavailable", e)
        null
    }

    companion object {
        private const val GMS_APPSET = "com.google.android.gms.appset"
        private const val GMS_TASKS = "com.google.android.gms.tasks"
        /**
         * Bounds the blocking await, so the IO thread is held for at most 5000 ms.
         */
        private const val TASK_TIMEOUT_MS = 5_000L

        private val singleton = ContextSingleton(::AppSetIdProvider)
        fun instance(context: Context): AppSetIdProvider = singleton.get(context)
    }
}
