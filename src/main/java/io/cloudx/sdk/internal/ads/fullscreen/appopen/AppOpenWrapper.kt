/*
 * Marks FullscreenAdWrapper instances that emit app-open wrapper events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

internal interface AppOpenWrapper : FullscreenAdWrapper<AppOpenWrapperEvent>
