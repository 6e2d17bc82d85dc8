package io.cloudx.sdk.internal.bid

import kotlin.time.Duration

/** Video-player config. `decConfig` is a single end-card tile; `cards` is an ordered list of
 *  end-card tiles. */
internal data class PlayerConfig(
    val closeDelay: Duration,
    val skipDelay: Duration,
    val mutedByDefault: Boolean?,
    val clickableVideo: Boolean = false,
    val ctaText: String?,
    val orientation: String?,
    val decConfig: DoubleEndCardConfig?,
    val cards: List<DoubleEndCardConfig> = emptyList(),
)
