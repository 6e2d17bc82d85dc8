/*
 * Collects the current consent and do-not-sell state and delivers it to every discovered adapter
 * and mediator privacy handler. A push reads the flags from the TCF, GPP and US-privacy providers
 * plus the manual values in ManualPrivacyState into one CXPrivacySettings, then runs one coroutine
 * per handler on the dispatcher and waits for all of them. Handlers are found by class loading on
 * first use unless override maps are passed. Between startListening and stopListening, a change to
 * an IAB key in shared preferences or to the manual state starts an asynchronous push on
 * listenerScope, and stopListening cancels that scope.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.mediator.MediatorObjectLoader
import io.cloudx.sdk.internal.mediator.MediatorParamsFactory
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyHandler
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class PrivacyForwarder(
    private val context: Context,
    private val iabSharedPrefs: SharedPreferences = context.createIabSharedPreferences(),
    private val tcfProvider: TCFProvider = TCFProvider.instance(context),
    private val usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    private val gppProvider: GPPProvider = GPPProvider.instance(context),
    private val tracker: MetricsTelemetryTracker,
    private val mediatorNames: Set<String> = emptySet(),
    overrideHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler>? = null,
    overrideMediatorHandlers: Map<String, CloudXMediatorPrivacyHandler>? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val listenerScope: CoroutineScope = ThreadUtils.createIOScope("PrivacyForwarder"),
) {
    private val logger: CloudXLogger = CXLogger.forComponent("PrivacyForwarder")

    /**
     * Resolved on first access, so class loading is deferred until a push or size lookup needs it;
     * any override map, even an empty one, replaces discovery entirely.
     */
    private val adapterHandlers by lazy {
        overrideHandlers ?: discoverAdapterHandlers()
    }

    /**
     * With the default empty mediatorNames, discovery yields no mediator handlers.
     */
    private val mediatorHandlers by lazy {
        overrideMediatorHandlers ?: discoverMediatorHandlers()
    }

    @Suppress("unused")
    fun pushPrivacy() {
        // Blocks the calling thread until every handler has returned or logged its failure.
        runBlocking { pushToAllHandlers() }
    }

    private fun pushPrivacyAsync() {
        // Returns at once; rapid changes can start overlapping pushes.
        listenerScope.launch { pushToAllHandlers() }
    }

    /**
     * The flags are read once here, so every handler in one push receives the same snapshot;
     * coroutineScope suspends until all child jobs end.
     */
    private suspend fun pushToAllHandlers() = coroutineScope {
        val canonical = CXPrivacySettings(
            hasUserConsent = resolveHasUserConsent(),
            isDoNotSell = resolveIsDoNotSell(),
            hasUserConsentManual = ManualPrivacyState.hasUserConsent,
            isDoNotSellManual = ManualPrivacyState.isDoNotSell,
        )

        logger.d(
            "Pushing privacy to ${adapterHandlers.size} adapters and ${mediatorHandlers.size} mediators: " +
                    canonical
        )

        // pushToAdapter and pushToMediator catch Exception themselves, so one throwing handler
        // does not cancel its siblings or fail awaitAll.
        val adapterJobs = adapterHandlers.map { (adNetwork, handler) ->
            async(dispatcher) { pushToAdapter(canonical, adNetwork, handler) }
        }

        val mediatorJobs = mediatorHandlers.map { (name, handler) ->
            async(dispatcher) { pushToMediator(canonical, name, handler) }
        }

        (adapterJobs + mediatorJobs).awaitAll()
    }

    /**
     * Kept in a field so the same instance can be unregistered later; SharedPreferences holds
     * listeners only weakly, so this reference also keeps it alive. Keys outside IAB_PRIVACY_KEYS
     * are ignored.
     */
    private val spListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in IAB_PRIVACY_KEYS) {
            logger.d("IAB privacy key changed: $key \u2014 pushing privacy")
            pushPrivacyAsync()
        }
    }

    @Suppress("unused")
    fun startListening() {
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)
        // Overwrites any callback already set, so only the forwarder that called this last hears
        // manual changes.
        ManualPrivacyState.onChanged = { pushPrivacyAsync() }
        logger.d("Started listening for privacy changes")
    }

    fun stopListening() {
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.onChanged = null
        // Cancels pushes still running from listeners; pushPrivacy uses runBlocking and is not
        // affected.
        listenerScope.cancel()
        logger.d("Stopped listening for privacy changes")
    }

    /**
     * Keeps only the value of the resolved flag and drops the rest of ResolvedPrivacyFlag.
     */
    internal fun resolveHasUserConsent(): Boolean? = resolvedHasUserConsent().value

    internal fun resolveIsDoNotSell(): Boolean? = resolvedIsDoNotSell().value

    internal fun resolvedHasUserConsent(): ResolvedPrivacyFlag =
        resolveGdprConsent(tcfProvider, gppProvider)

    internal fun resolvedIsDoNotSell(): ResolvedPrivacyFlag =
        resolveDoNotSell(gppProvider, usPrivacyProvider)

    /**
     * A failing handler is logged and skipped, so one adapter cannot stop the others' pushes.
     */
    private fun pushToAdapter(
        settings: CXPrivacySettings,
        adNetwork: AdNetwork,
        handler: CloudXAdapterPrivacyHandler,
    ) {
        try {
            // The component string comes from the network name: a network named Foo gives
            // FooAdapterPrivacyHandler.
            val params = AdapterParamsFactory.createPrivacyParams(
                context = context,
                settings = CloudXAdapterPrivacySettings(
                    hasUserConsent = settings.hasUserConsent,
                    isDoNotSell = settings.isDoNotSell,
                    manualHasUserConsent = settings.hasUserConsentManual,
                    manualIsDoNotSell = settings.isDoNotSellManual,
                ),
                component = "${adNetwork.networkName}AdapterPrivacyHandler",
            )
            handler.updatePrivacySettings(params)
        } catch (e: Exception) {
            logger.e("Failed to push privacy to ${adNetwork.networkName}", e)
        }
    }

    private fun pushToMediator(
        settings: CXPrivacySettings,
        mediatorName: String,
        handler: CloudXMediatorPrivacyHandler,
    ) {
        try {
            // Same conversion as the adapter path, using the mediator settings type and a name
            // ending in MediatorPrivacyHandler.
            val params = MediatorParamsFactory.createPrivacyParams(
                context = context,
                settings = CloudXMediatorPrivacySettings(
                    hasUserConsent = settings.hasUserConsent,
                    isDoNotSell = settings.isDoNotSell,
                    manualHasUserConsent = settings.hasUserConsentManual,
                    manualIsDoNotSell = settings.isDoNotSellManual,
                ),
                component = "${mediatorName}MediatorPrivacyHandler",
            )
            handler.updatePrivacySettings(params)
        } catch (e: Exception) {
            logger.e("Failed to push privacy to $mediatorName mediator", e)
        }
    }

    private fun discoverAdapterHandlers(): Map<AdNetwork, CloudXAdapterPrivacyHandler> {
        // Networks whose toAdapterPackagePrefix is null are skipped, as are classes that fail to
        // load or do not implement the handler interface, so the map holds only networks whose
        // handler class was found.
        return AdNetwork.entries.mapNotNull { adNetwork ->
            val prefix = adNetwork.toAdapterPackagePrefix() ?: return@mapNotNull null
            // Prefix plus PrivacyHandler gives the fully qualified class to load.
            val className = "${prefix}PrivacyHandler"
            val handler = AdapterObjectLoader.load(className, logger, tracker) as? CloudXAdapterPrivacyHandler
            if (handler != null) {
                logger.d("Discovered privacy handler for ${adNetwork.networkName}")
                adNetwork to handler
            } else null
        }.toMap()
    }

    private fun discoverMediatorHandlers(): Map<String, CloudXMediatorPrivacyHandler> {
        // Each name is inserted unchanged as a package segment, so its case must match the
        // mediator's package.
        return mediatorNames.mapNotNull { mediatorNameLower ->
            val className = "io.cloudx.mediator.$mediatorNameLower.PrivacyHandler"
            val handler = MediatorObjectLoader.load(className, logger, tracker) as? CloudXMediatorPrivacyHandler
            if (handler != null) {
                logger.d("Discovered privacy handler for $mediatorNameLower mediator")
                mediatorNameLower to handler
            } else null
        }.toMap()
    }

    internal companion object {
        /**
         * Only changes to these keys trigger a push from the preferences listener.
         */
        internal val IAB_PRIVACY_KEYS = setOf(
            "IABTCF_TCString",
            "IABTCF_gdprApplies",
            "IABUSPrivacy_String",
            "IABGPP_HDR_GppString",
            "IABGPP_GppSID"
        )
    }
}
