package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.debugger.ui.DebuggerActivity
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.privacy.GPPProvider
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.privacy.TCFProvider
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

internal object MediationDebugger {

    private val logger = CXLogger.forComponent("MediationDebugger")

    private val builder = DebuggerSnapshotBuilder(BuildInfoProvider())

    /**
     * Bumped locally after a `requestTestMode()` persist, so the already-open Debugger re-renders the
     * persisted-intent row in the SDK process even though no SharedPreferences change fires for the flag.
     */
    private val localRevision = MutableStateFlow(0)

    /**
     * Changes to these IAB preference keys trigger a re-render, because the snapshot reads the CMP
     * ID, TC string, GPP string and GPP SID.
     */
    internal val CMP_ROW_KEYS = setOf("IABTCF_CmpSdkID", "IABTCF_TCString", "IABGPP_HDR_GppString", "IABGPP_GppSID",)

    /**
     * Opens the Mediation Debugger screen. SDK-internal — do not call from app code.
     */
    fun show(context: Context) {
        logger.i("showMediationDebugger()")
        val intent = Intent(context, DebuggerActivity::class.java).apply {
            if (context !is Activity) {
                // A non-Activity context has no task to launch into, and Android rejects
                // startActivity from it without this flag.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        context.startActivity(intent)
    }

    /**
     * Whether the SDK has completed initialization. Synchronous read of [currentState]. SDK-internal.
     */
    fun hasSession(): Boolean =
        currentState is InitializationState.Initialized

    /**
     * Process-wide init phase (internal status surface only). Reflects the process-wide [CXSdk]
     * singleton; read without awaiting initialization, so this is a momentary read by the Debugger.
     */
    private val currentState: InitializationState
        get() = CXSdk.instanceOrNull?.initState?.value ?: InitializationState.Uninitialized

    /**
     * Emits whenever anything changes such that [snapshot] would produce a different result: the session, the privacy
     * flags, the IAB CMP preferences, or a local test-mode request. Used by the Activity to live-update in either state.
     */
    fun changes(context: Context): Flow<Unit> {
        val sessionChanges: Flow<Unit> = run {
            val sdk = CXSdk.instanceOrNull
            // With no SDK instance this emits once and completes; an instance created later is not
            // observed by this flow.
            if (sdk == null) flowOf(Unit)
            else sdk.initState.transformLatest { state ->
                // Re-wire to the readiness revision only in Initialized, where a live sdkContext exists; otherwise meaningless
                // (and the broad matrix surface goes away with the session). flowOf(Unit) emits once for a non-Initialized phase.
                val init = state as? InitializationState.Initialized
                val initRevision = init?.sdkContext?.adapterReadiness?.revision
                // transformLatest cancels the previous inner flow on every state change, so a
                // revision flow from an older session stops being collected once the phase moves
                // on.
                emitAll(if (initRevision != null) initRevision.map { } else flowOf(Unit))
            }
        }
        // Every source emission is forwarded without deduplication, so collectors may re-render
        // more than once for one change.
        return merge(
            sessionChanges,
            ManualPrivacyState.changes,
            iabPreferenceChanges(context.applicationContext.createIabSharedPreferences(), CMP_ROW_KEYS),
            localRevision.map { },
        )
    }

    /**
     * Requests an adapter test-mode launch. Persists the user's intent via the shared-prefs store and bumps
     * [localRevision] so an open Debugger re-renders the persisted-intent row in this process.
     */
    suspend fun requestTestMode(context: Context) {
        logger.i("requestTestMode()")
        val appContext = context.applicationContext
        // The persist finishes before the revision bump below, so the re-render triggered by the
        // bump reads the new intent through store.peek().
        withIOContext {
            DebuggerTestModeStore.instance(appContext).request()
        }
        // Bump the local signal to refresh the Debugger's persisted-intent row.
        localRevision.update { it + 1 }
    }

    /**
     * A fresh snapshot for the Debugger, or null when the SDK is not initialized.
     */
    suspend fun snapshot(context: Context): DebuggerSnapshot? =
        withIOContext {
            // The state is read once so the Initialized check and the sdkContext used below come
            // from the same phase.
            val state = currentState
            val initialized = state as? InitializationState.Initialized
            if (initialized == null) return@withIOContext null

            // Initialized without an sdkContext is treated like not initialized and yields no
            // snapshot.
            val ctx = initialized.sdkContext ?: return@withIOContext null
            val installedAdapters = AdapterMetadataResolver.instance.resolve()

            // A failing app info lookup is logged and passed on as null, so the rest of the
            // snapshot is still built.
            val appInfo = try {
                AppInfoProvider.instance(context.applicationContext).getAppInfo()
            } catch (e: CancellationException) {
                throw e   // never swallow coroutine cancellation
            } catch (e: Exception) {
                logger.w("App info unavailable", e)
                null
            }
            val appContext = context.applicationContext
            val store = DebuggerTestModeStore.instance(appContext)
            val tcfProvider = TCFProvider.instance(appContext)
            val gppProvider = GPPProvider.instance(appContext)

            builder.build(
                config = ctx.config,
                readiness = ctx.adapterReadiness,
                factories = ctx.adapterFactories,
                pluginVersion = ctx.pluginVersion,
                installedAdapters = installedAdapters,
                appInfo = appInfo,

                cmpSdkId = tcfProvider.cmpSdkId(),
                hasTcData = tcfProvider.tcString() != null,
                hasGppData = gppProvider.gppString() != null,
                gppSectionIds = gppProvider.gppSid(),
                manualHasUserConsent = ManualPrivacyState.hasUserConsent,
                manualDoNotSell = ManualPrivacyState.isDoNotSell,

                verboseLogging = CXLogger.minLogLevel == CloudXLogLevel.VERBOSE,
                forceTestMode = store.peek(),
            )
        }
}
