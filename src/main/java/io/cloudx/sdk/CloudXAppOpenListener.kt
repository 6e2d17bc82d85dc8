package io.cloudx.sdk

/**
 * Callbacks of a [CloudXAppOpenAd].
 */
interface CloudXAppOpenListener : CloudXFullscreenAdListener
