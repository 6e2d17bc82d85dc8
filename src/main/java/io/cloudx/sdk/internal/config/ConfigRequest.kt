/*
 * Builds the config request by gathering the SDK block and device identifiers concurrently, then
 * assembling a privacy block and the adapter and mediator metadata. Every dependency has a default
 * instance, so tests can pass their own. Because the work runs inside coroutineScope, a failure in
 * any async load cancels the others and reaches the caller.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.deviceinfo.AndroidIdProvider
import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.mediator.MediatorMetadata
import io.cloudx.sdk.internal.mediator.MediatorMetadataResolver
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.wire.v2.PrivacyBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * id carries the caller's session id; forceTestMode stays null unless the caller sets it.
 */
internal data class ConfigRequest(
    val id: String,
    val sdk: SDKBlock,
    val privacy: PrivacyBlock,
    val adapterMetadata: List<AdapterMetadata>,
    val mediatorMetadata: List<MediatorMetadata>,
    val forceTestMode: Boolean? = null,
)

/**
 * Defaults are evaluated in order, so when sdkBlockProvider is not passed, the default provider is
 * built with the given sdkVersion and pluginVersion; when a provider is passed, those two values
 * go unused.
 */
internal suspend fun createConfigRequest(
    context: Context,
    sessionId: String,
    forceTestMode: Boolean? = null,
    pluginVersion: String? = null,
    sdkVersion: String = "4.10.0",
    sdkBlockProvider: SDKBlockProvider = SDKBlockProvider(context, sdkVersion, pluginVersion),
    advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    androidIdProvider: AndroidIdProvider = AndroidIdProvider.instance(context),
    appSetIdProvider: AppSetIdProvider = AppSetIdProvider.instance(context),
    installIdProvider: InstallIdProvider = InstallIdProvider.instance(context),
    privacyService: PrivacyService,
    adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
    mediatorMetadataResolver: MediatorMetadataResolver = MediatorMetadataResolver.instance,
): ConfigRequest = coroutineScope {
    /**
     * The four loads start together; the Android id and the privacy-service calls below run on the
     * calling coroutine while these proceed.
     */
    val sdkBlock = async { sdkBlockProvider.create() }
    val advertisingId = async { advertisingIdProvider.load() }
    val appSetId = async { appSetIdProvider.load() }
    val installId = async { installIdProvider.load() }

    /**
     * Awaiting the same Deferred three times returns one result, so the advertising id loads only
     * once; it feeds both isLimitedTrackingDevice and lmt. A blank or null app set id and a blank
     * Android id become null.
     */
    PrivacyBlock(
        adId = advertisingId.await().advertisingId,
        appSetId = appSetId.await().takeUnless { it.isNullOrBlank() },
        androidId = androidIdProvider.androidId.takeUnless { it.isBlank() },
        cloudXInstallId = installId.await(),
        isLimitedTrackingDevice = advertisingId.await().isLimitAdTrackingEnabled,
        lmt = advertisingId.await().isLimitAdTrackingEnabled,
        privacyApplies = privacyService.gdprApplies(),
        privacyConsentString = privacyService.tcString(),
        privacyCcpa = privacyService.resolveUsPrivacyString(),
        gppString = privacyService.gppString(),
        gppSid = privacyService.gppSid(),
    ).let { privacyBlock ->
        ConfigRequest(
            id = sessionId,
            sdk = sdkBlock.await(),
            privacy = privacyBlock,
            adapterMetadata = adapterMetadataResolver.resolve(),
            mediatorMetadata = mediatorMetadataResolver.resolve(),
            forceTestMode = forceTestMode,
        )
    }
}
