/*
 * Narrows the fullscreen ad wrapper to events of the rewarded type.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

internal interface RewardedWrapper : FullscreenAdWrapper<RewardedWrapperEvent>
