package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Listens for memory pressure and privacy-affecting changes and invalidates uncommitted fills
 * through [AdUnitCoordinators.flushAll]. Hooks are registered on `start()` and freed on `stop()`.
 *
 * Registered hooks:
 *  - [ComponentCallbacks2.onTrimMemory] with `level >= TRIM_MEMORY_RUNNING_LOW` (15), and
 *    `onLowMemory`;
 *  - `OnSharedPreferenceChangeListener` on the IAB prefs watching for
 *    [PrivacyForwarder.IAB_PRIVACY_KEYS] changes;
 *  - a [ManualPrivacyState] change listener.
 */
internal class FillInventoryFlushHooks(
    context: Context,
    // IAB privacy prefs, watched for privacy key changes.
    private val iabSharedPrefs: SharedPreferences =
        context.createIabSharedPreferences(),
) {

    private val appContext = context.applicationContext
    private val logger = CXLogger.forComponent("FillInventoryFlushHooks")

    /**
     * Levels below RUNNING_LOW (15) are ignored. Every higher level, including background trims,
     * drops uncommitted fills.
     */
    private val componentCallbacks = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            if (level >= TRIM_MEMORY_RUNNING_LOW) {
                logger.i("onTrimMemory($level) — flushing uncommitted fills")
                AdUnitCoordinators.flushAll("memory")
            }
        }

        // Routed as TRIM_MEMORY_COMPLETE, which is always at least RUNNING_LOW, so low-memory
        // always flushes.
        @Deprecated("Deprecated in ComponentCallbacks; routed via onTrimMemory")
        override fun onLowMemory() {
            // Handled as the most severe trim level.
            onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        }

        override fun onConfigurationChanged(newConfig: Configuration) = Unit
    }

    /**
     * All callbacks are no-ops. Registering them only ties this hook set to the Application's
     * lifecycle registry.
     */
    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

        override fun onActivityStarted(activity: Activity) = Unit

        override fun onActivityResumed(activity: Activity) = Unit

        override fun onActivityPaused(activity: Activity) = Unit

        override fun onActivityStopped(activity: Activity) = Unit

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    /**
     * The key can be null when preferences are cleared. Null is never in the key set, so a clear
     * does not flush by itself.
     */
    private val spListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in PrivacyForwarder.IAB_PRIVACY_KEYS) {
            logger.i("IAB privacy key changed: $key — flushing uncommitted fills")
            AdUnitCoordinators.flushAll("privacy_change")
        }
    }

    /**
     * Kept as a single stored lambda so that stop() removes the same instance that start() added.
     */
    private val manualListener: () -> Unit = {
        logger.i("Manual privacy state changed — flushing uncommitted fills")
        AdUnitCoordinators.flushAll("privacy_change")
    }

    /**
     * Registers the activity lifecycle callbacks, ComponentCallbacks2 and the SharedPreferences
     * listener, and subscribes to [ManualPrivacyState].
     */
    fun start() {
        // App lifecycle hooks.
        (appContext as? Application)?.registerActivityLifecycleCallbacks(activityCallbacks)
        // Registered on the application context, so the callback does not hold any Activity.
        appContext.registerComponentCallbacks(componentCallbacks)
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)
        // Calling start() twice without stop() may register listeners twice, depending on each
        // registry's duplicate handling.
        ManualPrivacyState.addOnChangedListener(manualListener)
        logger.d("Started")
    }

    /** Releases all hooks registered by [start]. */
    fun stop() {
        (appContext as? Application)?.unregisterActivityLifecycleCallbacks(activityCallbacks)
        // Unregistration uses the same object instances as start(). Recreating them would leave
        // the originals registered.
        appContext.unregisterComponentCallbacks(componentCallbacks)
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.removeOnChangedListener(manualListener)
        logger.d("Stopped")
    }

    private companion object {
        /**
         * Matches the platform's TRIM_MEMORY_RUNNING_LOW value of 15.
         */
        const val TRIM_MEMORY_RUNNING_LOW = 15
    }
}
