/*
 * Tests DebuggerSnapshotBuilder, which combines parsed config, installed adapter metadata, adapter
 * factories and the readiness registry into one DebuggerSnapshot. It also tests the root screen's
 * row builders that read that snapshot. build() fixes every input a test does not vary, so each
 * test changes only what it is about: bidders and init state, ad unit cache switches, or consent
 * and test mode data. Configs are parsed from JSON through jsonToConfig, so the fixtures use the
 * same keys a server config would.
 */
package io.cloudx.sdk.internal.debugger

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.jsonToConfig
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot.Bucket
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot.NetworkRow.IncompleteReason
import io.cloudx.sdk.internal.debugger.ui.DebuggerRow
import io.cloudx.sdk.internal.debugger.ui.buildPrivacyRows
import io.cloudx.sdk.internal.debugger.ui.buildTestModeRow
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.initialization.CloudXRendererFactorySet
import io.cloudx.sdk.internal.renderer.CloudXRendererAdViewFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererInterstitialFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererRewardedFactory
import io.cloudx.sdk.internal.util.CXResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The network buckets and ad unit features the debugger derives from config, adapters and init state,
 * and the root screen's privacy and test mode rows.
 */
@RunWith(RobolectricTestRunner::class)
class DebuggerSnapshotBuilderTest {

    /**
     * Shared with the builder so that metadata() can default to the adapter API version the SDK
     * expects. An adapter therefore counts as compatible unless a test passes another version.
     */
    private val buildInfo = BuildInfoProvider()
    /**
     * A no-op initializer and a banner factory that errors if used. The builder only needs to see
     * which networks have them and never calls them.
     */
    private val initializer = object : CloudXAdapterInitializer() {
        override fun initialize(params: CloudXAdapterInitParams) = Unit
    }
    private val bannerFactory = object : CloudXAdViewAdapterFactory() {
        override fun create(params: CloudXAdViewAdapterParams) = error("not loaded here")
    }

    /**
     * The direct cast to Success makes a malformed JSON fixture fail the test with a
     * ClassCastException.
     */
    private fun config(json: String): Config = (jsonToConfig(json) as CXResult.Success).value

    /**
     * Only the network and the adapter API version matter to these tests; the other metadata
     * fields are fixed.
     */
    private fun metadata(network: AdNetwork, apiVersion: Int = buildInfo.adapterApiVersion) =
        AdapterMetadata(network, "1.0", "2.0", "1.0.0", 0, apiVersion, Bundle())

    /**
     * hasGppData is derived from gppSectionIds, so a test gets GPP data only by passing section
     * ids. pluginVersion, appInfo and both manual privacy values stay null throughout.
     */
    private fun build(
        config: Config,
        factories: AdapterFactories,
        installed: List<AdapterMetadata>,
        readiness: AdapterReadinessRegistry = AdapterReadinessRegistry(),
        cmpSdkId: Int? = null,
        hasTcData: Boolean = false,
        gppSectionIds: List<Int>? = null,
        forceTestMode: Boolean? = null,
    ) = DebuggerSnapshotBuilder(buildInfo).build(
        config = config, readiness = readiness, factories = factories, pluginVersion = null,
        installedAdapters = installed, appInfo = null, cmpSdkId = cmpSdkId, hasTcData = hasTcData,
        hasGppData = gppSectionIds != null, gppSectionIds = gppSectionIds, manualHasUserConsent = null,
        manualDoNotSell = null, verboseLogging = false, forceTestMode = forceTestMode,
    )

    /**
     * Each network in a set maps to the one shared initializer or banner factory. All other
     * full-screen and native maps stay empty, so a banners entry is the only source of formats
     * here.
     */
    private fun factories(
        initializers: Set<AdNetwork>,
        banners: Set<AdNetwork>,
        compatibility: Map<AdNetwork, AdapterCompatibility>,
    ) = AdapterFactories(
        initializers = initializers.associateWith { initializer },
        adapterBidRequestExtrasProviders = emptyMap(),
        banners = banners.associateWith { bannerFactory },
        interstitials = emptyMap(), appOpens = emptyMap(), rewardedAds = emptyMap(), nativeAds = emptyMap(),
        renderer = CloudXRendererFactorySet(CloudXRendererAdViewFactory, CloudXRendererInterstitialFactory, CloudXRendererRewardedFactory),
        compatibility = compatibility,
    )

    @Test
    fun bucketsFollowInstallConfigAndInitState() {
        // The bidders are cloudx, five known networks and the unknown "acme". UnityAds is
        // installed but absent from this list, and Vungle is listed but never installed.
        val config = config(
            """{"deviceConfig":{"test":true},"bidders":{"cloudx":{},"bidmachine":{},"mintegral":{},"moloco":{},
               "vungle":{},"googleAdManager":{},"acme":{}}}""",
        )
        val compatible = AdapterCompatibility.Compatible
        // CloudX and Moloco fail init and BidMachine is ready. Mintegral is never marked.
        val readiness = AdapterReadinessRegistry().apply {
            markFailed(AdNetwork.CloudX); markReady(AdNetwork.BidMachine); markFailed(AdNetwork.Moloco)
        }
        // Expected results: BidMachine has an initializer, a banner factory, compatibility and a
        // ready state, so it is Complete. Mintegral is compatible but has no initializer. Moloco
        // has everything but failed init. GoogleAdManager declares adapter API version 99, which
        // the assertions expect to mismatch.
        val snapshot = build(
            config,
            factories(
                initializers = setOf(AdNetwork.BidMachine, AdNetwork.Moloco),
                banners = setOf(AdNetwork.BidMachine, AdNetwork.Moloco),
                compatibility = mapOf(AdNetwork.BidMachine to compatible, AdNetwork.Mintegral to compatible, AdNetwork.Moloco to compatible),
            ),
            installed = listOf(
                metadata(AdNetwork.BidMachine), metadata(AdNetwork.Mintegral), metadata(AdNetwork.Moloco),
                metadata(AdNetwork.UnityAds), metadata(AdNetwork.GoogleAdManager, apiVersion = 99),
            ),
            readiness,
        )
        // Keyed by network for lookup. The order of the list is checked only for its last entry.
        val rows = snapshot.networks.associateBy { it.network }

        assertTrue(snapshot.testModeEnabled)
        // CloudX is not in the installed list, yet a failed init still makes it Incomplete with
        // InitFailed rather than Missing.
        assertEquals(Bucket.Incomplete to IncompleteReason.InitFailed, rows.getValue(AdNetwork.CloudX).let { it.bucket to it.incompleteReason })
        assertEquals(Bucket.Complete, rows.getValue(AdNetwork.BidMachine).bucket)
        // A banner factory yields both the Banner and MREC formats.
        assertEquals(setOf(AdType.AdView.Banner, AdType.AdView.MREC), rows.getValue(AdNetwork.BidMachine).formats)
        assertEquals(IncompleteReason.InitializerMissing, rows.getValue(AdNetwork.Mintegral).incompleteReason)
        assertEquals(IncompleteReason.InitFailed, rows.getValue(AdNetwork.Moloco).incompleteReason)
        // Installed but not among the config's bidders, so it is NotConfigured.
        assertEquals(Bucket.NotConfigured, rows.getValue(AdNetwork.UnityAds).bucket)
        // Configured but with no installed adapter, so it is Missing.
        assertEquals(Bucket.Missing, rows.getValue(AdNetwork.Vungle).bucket)
        // An incompatible adapter is Incomplete; its compatibility, not a reason, explains it.
        rows.getValue(AdNetwork.GoogleAdManager).let {
            assertEquals(Bucket.Incomplete, it.bucket)
            assertTrue(it.compatibility is AdapterCompatibility.AdapterApiVersionMismatch)
            assertNull(it.incompleteReason)
        }
        // A configured bidder the SDK doesn't know comes last, Missing.
        assertEquals(AdNetwork.Unknown("acme") to Bucket.Missing, snapshot.networks.last().let { it.network to it.bucket })
    }

    @Test
    fun featuresNeedTheGlobalAndAdUnitSwitches() {
        // The global cache and preload switches are on, then each ad unit decides. "i" has both
        // switches on and a 60000 ms TTL. "b" is a banner. "r" has its cache switch off and a TTL
        // of 0.
        val config = config(
            """{"adCacheConfig":{"enabled":true,"preloadEnabled":true},"adUnits":[
               {"id":"i","type":"interstitial","adCacheEnabled":true,"preloadEnabled":true,"cacheTtlMs":60000},
               {"id":"b","type":"banner","adCacheEnabled":true,"preloadEnabled":true},
               {"id":"r","type":"rewarded","adCacheEnabled":false,"preloadEnabled":true,"cacheTtlMs":0}]}""",
        )
        // No factories and no installed adapters; only adUnitFeatures is read.
        val features = build(config, factories(emptySet(), emptySet(), emptyMap()), emptyList()).adUnitFeatures

        // The global and ad unit switches are both on, so "i" preloads and its TTL passes through
        // as 60000.
        assertEquals(true to 60_000, features.getValue("i").let { it.preloadEnabled to it.cacheTtlMs })
        // Banners never preload; without the ad unit's cache switch nothing preloads; no TTL reads as null.
        assertEquals(false, features.getValue("b").preloadEnabled)
        // For "r", cache off forces preload off despite preloadEnabled true, and cacheTtlMs 0
        // reads as null.
        assertEquals(Triple(false, false, null), features.getValue("r").let { Triple(it.adCacheEnabled, it.preloadEnabled, it.cacheTtlMs) })
    }

    @Test
    fun privacyAndTestModeRowsFollowTheSnapshot() {
        // Config test mode is off, so the test mode row can offer a request.
        val config = config("""{"deviceConfig":{"test":false}}""")
        val none = factories(emptySet(), emptySet(), emptyMap())
        // Rows are keyed by title; the trailing lambda is a no-op.
        fun privacy(snapshot: DebuggerSnapshot) = buildPrivacyRows(snapshot) {}.associateBy { it.title }
        val cmp = "CMP (Consent Management Platform)"

        // Without consent data the CMP row warns and opens a hint; manual consent is shown.
        privacy(build(config, none, emptyList())).let { rows ->
            assertEquals(Triple("None", DebuggerRow.Status.Warning, true), rows.getValue(cmp).let { Triple(it.value, it.status, it.onClick != null) })
            assertEquals("No value set", rows.getValue("Has User Consent").value)
        }
        // A TCF string names the CMP by its id and hides manual consent; GPP without the TCF section keeps it.
        privacy(build(config, none, emptyList(), cmpSdkId = 300, hasTcData = true)).let { rows ->
            assertEquals("Google" to "TCF v2", rows.getValue(cmp).let { it.value to it.subtitle })
            assertFalse("Has User Consent" in rows)
        }
        // Passing section ids also turns on hasGppData through build(), so this is GPP data that
        // has only section 7.
        assertTrue("Has User Consent" in privacy(build(config, none, emptyList(), gppSectionIds = listOf(7))))

        // Test mode can be requested while off; once requested it waits for a restart.
        assertNotNull(buildTestModeRow(build(config, none, emptyList())) {}.onClick)
        // forceTestMode true marks a pending request: the value shows it, and the row no longer
        // offers a click.
        buildTestModeRow(build(config, none, emptyList(), forceTestMode = true)) {}.let {
            assertEquals("true (requested)" to null, it.value to it.onClick)
        }
    }
}
