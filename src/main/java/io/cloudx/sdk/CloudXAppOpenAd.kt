package io.cloudx.sdk

/**
 * App-open ad api
 */
interface CloudXAppOpenAd : CloudXFullscreenAd<CloudXAppOpenListener>
