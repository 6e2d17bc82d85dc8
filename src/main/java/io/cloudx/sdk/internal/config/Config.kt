/*
 * Models the configuration the server returns for an app key, and supplies the defaults and helper
 * functions that turn it into effective per-ad-unit settings. A Config holds endpoint URLs,
 * per-network bidder settings, mediators, device-wide flags, telemetry settings and one AdUnit per
 * id; each AdUnit may carry a LoadPlan of ordered groups of mediator attempts plus an optional
 * post-bid attempt. ConfigFieldPolicy compares these types by reflection through ConfigEquality,
 * so a field added to Config that is listed in neither its LIVE nor its COLD map is never reported
 * as changed by a refresh. The extension functions at the end combine an ad unit's own setting
 * with a config-wide endpoint or device value.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryEventsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig
import io.cloudx.sdk.internal.testing.CXDebugConfig

/**
 * The SDK configuration the init server sends for an app key. Every endpoint but the init one
 * comes from here; [ConfigFieldPolicy] says which fields a refresh may change in session.
 */
data class Config(
    val accountId: String,
    val accountName: String,
    val country: String?,
    val configPayload: String,
    val auctionEndpointUrl: String,
    val arbiterEndpointUrl: String?,
    val arbiterTimeoutMs: Long,
    val neftaInitUrl: String?,
    val sdkInitEndpointUrl: String?,
    val sdkBidReqEndpointUrl: String?,
    val sdkLoadSuccessEndpointUrl: String?,
    val sdkLossEndpointUrl: String?,
    val sdkOrchestrationStartEndpointUrl: String?,
    val sdkMediatorAttemptEndpointUrl: String?,
    val sdkOrchestratorSelectionEndpointUrl: String?,
    val sdkImpressionEndpointUrl: String?,
    val sdkClickEndpointUrl: String?,
    val sdkRewardEndpointUrl: String?,
    val sdkAdRevenueEndpointUrl: String?,
    val sdkGamAuctionResultEndpointUrl: String?,
    val sdkErrorEndpointUrl: String?,
    val sdkMetricsEndpointUrl: String?,
    val sdkCrashEndpointUrl: String?,
    val sdkLogEndpointUrl: String?,
    val bidders: Map<AdNetwork, Bidder>,
    val adUnits: Map<String, AdUnit>,
    /** Per-metric settings of the server, by metric name. */
    val metrics: Map<String, Bundle>,
    val mediators: List<Mediator>,
    val deviceConfig: DeviceConfig,
    val remoteLogConfig: RemoteLogConfig?,
    val telemetryMetricsConfig: TelemetryMetricsConfig,
    val telemetryEventsConfig: TelemetryEventsConfig,
    val telemetryLogsConfig: TelemetryLogsConfig,
    val adCacheConfig: AdCacheConfig,
    /** Settings of optional integrations, by integration name. */
    val integrations: Map<String, Bundle>,
    val tokenPrefetchEnabled: Boolean,
    val tokenRefillEnabled: Boolean,
    /** Whether configs arriving in session are applied; null leaves it to the local setting. */
    val inSessionConfigApplyEnabled: Boolean?,
    val serverTimeMs: Long?,
    val rawJson: String?,
    val configRevision: ConfigRevision?,
    val rewardOnGrantEnabled: Boolean,
) {
    // ConfigFieldPolicy compares bidders through a view holding every field except initData, so a
    // change to those fields counts as hot; initData is cold, and pinCold keeps the current
    // session's value, or the first one seen for a network that is new.
    data class Bidder(
        val softInitTimeoutMs: Long,
        val bidRequestExtrasTimeoutMs: Long,
        val tokenStrategy: TokenStrategy,
        val tokenMaxAgeMs: Long,
        val connectorRevenueEnabled: Boolean,
        /** Handed to the network's adapter initializer as its server extras. */
        val initData: Bundle,
    )

    // Only test and debug are cold; pinCold keeps them from the current config, while the other
    // fields take effect on refresh.
    data class DeviceConfig(
        val test: Boolean,
        val debug: Boolean,
        val cachedInitEnabled: Boolean,
        val maxConcurrentLoadsPerAdUnit: Int,
        val optimisticLoadingEnabled: Boolean,
        val omidInlineVideoEnabled: Boolean,
        val inlineVideoMuteEnabled: Boolean,
    )

    // Compared as one live value, so a change to any of these three fields marks adCacheConfig as
    // changed.
    data class AdCacheConfig(
        val enabled: Boolean,
        val preloadEnabled: Boolean,
        val preloadCommitRateFloorPct: Int,
    )

    /** A mediation platform the SDK initializes and may load through. */
    data class Mediator(
        val mediatorName: String,
        val initData: Bundle,
        val hardInitTimeoutMs: Long?,
    )

    /** Groups are tried in order; [postBid] runs after them. */
    data class LoadPlan(
        val groups: List<LoadGroup>,
        val postBid: PostBid?,
    )

    // One step of LoadPlan.groups; each entry is a LoadGroupMediator attempt.
    data class LoadGroup(val mediators: List<LoadGroupMediator>)

    /** One load attempt through a mediator ("cloudx" is the SDK's own auction). */
    sealed interface MediatorAttempt {
        val mediatorName: String
        val mediatorDisplayName: String
        val mediatorExtras: Bundle
        val timeoutMs: Long?
        val telemetryPayload: String
    }

    // Holds the same fields as PostBid; the separate types let a `when` over MediatorAttempt tell
    // a group entry from the post-bid step.
    data class LoadGroupMediator(
        override val mediatorName: String,
        override val mediatorDisplayName: String,
        override val mediatorExtras: Bundle,
        override val timeoutMs: Long?,
        override val telemetryPayload: String,
    ) : MediatorAttempt

    data class PostBid(
        override val mediatorName: String,
        override val mediatorDisplayName: String,
        override val mediatorExtras: Bundle,
        override val timeoutMs: Long?,
        override val telemetryPayload: String,
    ) : MediatorAttempt

    /** Settings every ad unit kind has. */
    sealed class AdUnit {
        /**
         * Every AdUnit subclass is compared field by field by ConfigEquality, so a change to any
         * field of any ad unit marks the whole adUnits entry as changed.
         */
        abstract val id: String
        abstract val name: String
        /**
         * Nullable; an ad unit may arrive without a load plan.
         */
        abstract val loadPlan: LoadPlan?
        abstract val arbiterEnabled: Boolean
        /**
         * On its own this flag is not enough; isPostBidEnabledFor also requires a non-blank
         * sdkAdRevenueEndpointUrl.
         */
        abstract val postBidEnabled: Boolean
        /**
         * Zero or a negative value means unset; resolveMaxConcurrentLoads then falls back to the
         * device value and then to the default.
         */
        abstract val maxConcurrentLoads: Int
        abstract val adapterLoadTimeoutMillis: Long
        abstract val bidResponseTimeoutMillis: Long
        abstract val bidRequestMaxRetries: Int
        abstract val adCacheEnabled: Boolean
        abstract val preloadEnabled: Boolean
        /**
         * Named in ConfigFieldPolicy.IGNORED under the path adUnits.cacheTtlMs.
         */
        abstract val cacheTtlMs: Int

        /**
         * Inline formats that add refresh settings to the common ones; Banner and MREC have
         * identical fields and differ only by type.
         */
        sealed class AdView : AdUnit() {
            /**
             * Milliseconds stored as an Int, unlike the Long timeouts above.
             */
            abstract val refreshRateMillis: Int
            abstract val autoRefreshDisabled: Boolean

            data class Banner(
                override val id: String,
                override val name: String,
                override val loadPlan: LoadPlan?,
                override val arbiterEnabled: Boolean,
                override val postBidEnabled: Boolean,
                override val maxConcurrentLoads: Int,
                override val adapterLoadTimeoutMillis: Long,
                override val bidResponseTimeoutMillis: Long,
                override val bidRequestMaxRetries: Int,
                override val adCacheEnabled: Boolean,
                override val preloadEnabled: Boolean,
                override val cacheTtlMs: Int,
                override val refreshRateMillis: Int,
                override val autoRefreshDisabled: Boolean,
            ) : AdView()

            data class MREC(
                override val id: String,
                override val name: String,
                override val loadPlan: LoadPlan?,
                override val arbiterEnabled: Boolean,
                override val postBidEnabled: Boolean,
                override val maxConcurrentLoads: Int,
                override val adapterLoadTimeoutMillis: Long,
                override val bidResponseTimeoutMillis: Long,
                override val bidRequestMaxRetries: Int,
                override val adCacheEnabled: Boolean,
                override val preloadEnabled: Boolean,
                override val cacheTtlMs: Int,
                override val refreshRateMillis: Int,
                override val autoRefreshDisabled: Boolean,
            ) : AdView()
        }

        /**
         * Fullscreen formats carry showConfirmationTimeoutMillis;
         * DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS is an Int and needs toLong() to fill it.
         */
        data class Interstitial(
            override val id: String,
            override val name: String,
            override val loadPlan: LoadPlan?,
            override val arbiterEnabled: Boolean,
            override val postBidEnabled: Boolean,
            override val maxConcurrentLoads: Int,
            override val adapterLoadTimeoutMillis: Long,
            override val bidResponseTimeoutMillis: Long,
            override val bidRequestMaxRetries: Int,
            override val adCacheEnabled: Boolean,
            override val preloadEnabled: Boolean,
            override val cacheTtlMs: Int,
            val showConfirmationTimeoutMillis: Long,
        ) : AdUnit()

        /**
         * Like Interstitial, plus the reward handed out for this unit.
         */
        data class Rewarded(
            override val id: String,
            override val name: String,
            override val loadPlan: LoadPlan?,
            override val arbiterEnabled: Boolean,
            override val postBidEnabled: Boolean,
            override val maxConcurrentLoads: Int,
            override val adapterLoadTimeoutMillis: Long,
            override val bidResponseTimeoutMillis: Long,
            override val bidRequestMaxRetries: Int,
            override val adCacheEnabled: Boolean,
            override val preloadEnabled: Boolean,
            override val cacheTtlMs: Int,
            val showConfirmationTimeoutMillis: Long,
            val reward: CloudXReward,
        ) : AdUnit()

        data class AppOpen(
            override val id: String,
            override val name: String,
            override val loadPlan: LoadPlan?,
            override val arbiterEnabled: Boolean,
            override val postBidEnabled: Boolean,
            override val maxConcurrentLoads: Int,
            override val adapterLoadTimeoutMillis: Long,
            override val bidResponseTimeoutMillis: Long,
            override val bidRequestMaxRetries: Int,
            override val adCacheEnabled: Boolean,
            override val preloadEnabled: Boolean,
            override val cacheTtlMs: Int,
            val showConfirmationTimeoutMillis: Long,
        ) : AdUnit()

        /**
         * Has no fields beyond the common AdUnit ones.
         */
        data class Native(
            override val id: String,
            override val name: String,
            override val loadPlan: LoadPlan?,
            override val arbiterEnabled: Boolean,
            override val postBidEnabled: Boolean,
            override val maxConcurrentLoads: Int,
            override val adapterLoadTimeoutMillis: Long,
            override val bidResponseTimeoutMillis: Long,
            override val bidRequestMaxRetries: Int,
            override val adCacheEnabled: Boolean,
            override val preloadEnabled: Boolean,
            override val cacheTtlMs: Int,
        ) : AdUnit()
    }
}

/**
 * When bidders' bid tokens may be collected: only once the adapter is ready, or as soon as its
 * init has started.
 */
enum class TokenStrategy {
    /**
     * The default, through DEFAULT_TOKEN_STRATEGY.
     */
    AFTER_INIT,
    ON_INIT_START,
}

/** A mediator or load-plan entry of the config that can't be used. */
class InvalidMediatorConfigException(message: String) : Exception(message)

/** The local setting that lets configs arriving in session apply when the server doesn't say. */
internal fun localInSessionConfigApplyFlag(): Boolean = CXDebugConfig.inSessionConfigApplyEnabled

/**
 * Declared public explicitly, while the other defaults rely on Kotlin's implicit public
 * visibility.
 */
public const val DEFAULT_REWARD_ON_GRANT_ENABLED: Boolean = false
/**
 * The last fallback of resolveMaxConcurrentLoads, used when both the ad unit and the device values
 * are zero or less.
 */
const val DEFAULT_MAX_CONCURRENT_LOADS: Int = 2

/**
 * 30_000 ms is 30 seconds.
 */
const val DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS = 30_000

/**
 * 300_000 ms is 5 minutes.
 */
const val DEFAULT_TOKEN_MAX_AGE_MS: Long = 300_000L
val DEFAULT_TOKEN_STRATEGY: TokenStrategy = TokenStrategy.AFTER_INIT
/** Off by default. */
const val DEFAULT_TOKEN_PREFETCH_ENABLED: Boolean = false
/**
 * Off by default, like token prefetch.
 */
const val DEFAULT_TOKEN_REFILL_ENABLED: Boolean = false

/**
 * 1_000 ms is one second.
 */
const val DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS: Long = 1_000L

// The arbiter is used only when the ad unit opts in and an endpoint is configured.
fun Config.isArbiterEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.arbiterEnabled && !arbiterEndpointUrl.isNullOrBlank()

// Ad unit value first, then the device-wide value, then the default;
// non-positive values mean "not set".
fun Config.resolveMaxConcurrentLoads(adUnit: Config.AdUnit): Int = when {
    // Example: ad unit 3 gives 3 whatever the device value; ad unit 0 with device 5 gives 5; both
    // at 0 gives DEFAULT_MAX_CONCURRENT_LOADS, which is 2.
    adUnit.maxConcurrentLoads > 0 -> adUnit.maxConcurrentLoads
    // Reached only when the ad unit value is zero or negative.
    deviceConfig.maxConcurrentLoadsPerAdUnit > 0 -> deviceConfig.maxConcurrentLoadsPerAdUnit
    else -> DEFAULT_MAX_CONCURRENT_LOADS
}

// Post-bid reporting needs both the ad unit opt-in and a revenue endpoint.
fun Config.isPostBidEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.postBidEnabled && !sdkAdRevenueEndpointUrl.isNullOrBlank()
