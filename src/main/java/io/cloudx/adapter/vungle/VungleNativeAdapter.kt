/*
 * Adapts Vungle native ads to the CloudX adapter contract. load() checks the placement ID from the
 * server extras and whether the Vungle SDK is initialized. It then creates a NativeAd, registers
 * this object as its listener and loads the markup. Vungle callbacks arrive on this same object
 * and are forwarded to the CloudX listener. onAdLoaded wraps the ad only if it is still the
 * current one. destroy() detaches the ad, unregisters its view and clears both references, so
 * later callbacks reach no listener.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle

import com.vungle.ads.BaseAd
import com.vungle.ads.NativeAd
import com.vungle.ads.NativeAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import com.vungle.ads.internal.ui.view.MediaView

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * CloudX native-ad adapter wrapping Vungle's native ad API.
 *
 * The ad markup ([adm]) is passed to [NativeAd.load].
 */
class VungleNativeAdapter(
  private val context: Context,
  private val serverExtras: Bundle,
  private val adm: String,
  listener: CloudXNativeAdAdapterListener?,
  private val logger: CloudXLogger
) : CloudXNativeAdAdapter(), NativeAdListener {

  /**
   * Cleared by destroy(); every forward uses a safe call, so events after destroy() are dropped.
   */
  @Volatile
  private var listener: CloudXNativeAdAdapterListener? = listener

  /**
   * Holds only the ad from the latest load(). onAdLoaded compares against it by identity to reject
   * stale callbacks.
   */
  @Volatile
  private var nativeAd: NativeAd? = null

  override fun load(params: CloudXAdapterLoadParams) {
    val placementId = serverExtras.getVunglePlacementId()

    // Both early returns happen before a NativeAd is created, so nativeAd keeps whatever the
    // previous load() stored.
    if (placementId.isNullOrEmpty()) {
      logger.e("Vungle placement ID is null or empty")
      listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle placement ID is null or empty"))
      return
    }

    if (!VungleAds.isInitialized()) {
      logger.e("Vungle SDK not initialized")
      listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Vungle SDK not initialized"))
      return
    }

    logger.d("Loading native ad for Vungle placement: $placementId")
    val nativeAd = NativeAd(context, placementId)
    // Stored and given this listener before load(adm), so any load callback finds the reference
    // its identity check expects.
    this.nativeAd = nativeAd
    nativeAd.adListener = this
    nativeAd.load(adm)
  }

  override fun destroy() {
    val placementId = serverExtras.getVunglePlacementId()
    logger.d("Destroying native ad for Vungle placement: $placementId")

    // Detaching the listener before unregisterView() keeps Vungle from calling back into this
    // adapter during teardown.
    nativeAd?.let {
      it.adListener = null
      it.unregisterView()
    }
    nativeAd = null
    listener = null
  }

  override fun onAdLoaded(baseAd: BaseAd) {
    val vungleAd = nativeAd
    // For example, if load() runs twice, the first ad's callback sees nativeAd pointing at the
    // second ad, so !== holds and it is reported as no fill.
    if (vungleAd == null || vungleAd !== baseAd) {
      // Stale callback after destroy() or a newer load(): report it as no fill.
      logger.w("Vungle onAdLoaded fired but native ad reference lost — treating as no fill")
      listener?.onAdError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("Vungle onAdLoaded fired without a matching native ad reference"))
      return
    }

    logger.d("Vungle native ad loaded for placement: ${baseAd.placementId}")

    val cloudXNativeAd = VungleCloudXNativeAd(
      ad = vungleAd,
      mediaView = MediaView(context),
      logger = logger,
      // False after destroy(), and after a newer load() has replaced the ad.
      isActive = { nativeAd === vungleAd },
    )
    listener?.onNativeAdLoaded(cloudXNativeAd, vungleCreativeIdExtras(baseAd))
  }

  override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
    logger.e("Vungle native ad failed to load for ${baseAd.placementId}: ${adError.errorMessage} (${adError.code})")
    listener?.onAdError(adError.convertToCloudXError())
  }

  override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
    logger.e("Vungle native ad failed to play for ${baseAd.placementId}: ${adError.errorMessage} (${adError.code})")
    listener?.onAdError(adError.convertToCloudXError(true))
  }

  override fun onAdImpression(baseAd: BaseAd) {
    logger.d("Vungle native ad impression for ${baseAd.placementId}")
    listener?.onAdImpression()
  }

  override fun onAdClicked(baseAd: BaseAd) {
    logger.d("Vungle native ad clicked for ${baseAd.placementId}")
    listener?.onAdClicked()
  }

  /**
   * Start, end and left-application events are only logged; nothing is forwarded to the CloudX
   * listener.
   */
  override fun onAdStart(baseAd: BaseAd) {
    logger.d("Vungle native ad start for ${baseAd.placementId}")
  }

  override fun onAdEnd(baseAd: BaseAd) {
    logger.d("Vungle native ad end for ${baseAd.placementId}")
  }

  override fun onAdLeftApplication(baseAd: BaseAd) {
    logger.d("Vungle native ad left application for ${baseAd.placementId}")
  }
}
