/*
 * Loads a BidMachine banner from a bid payload and relays its callbacks to the CloudX listener.
 * load first checks the SDK state, the payload and the size mapping, reporting one error and
 * stopping at the first that fails. It then builds the request, asks the params to start the
 * network request, creates the view, attaches a listener and loads. destroy raises a volatile flag
 * that each callback checks, so events arriving after teardown are dropped.
 */
package io.cloudx.adapter.bidmachine

import android.content.Context
import io.bidmachine.BidMachine
import io.bidmachine.banner.BannerListener
import io.bidmachine.banner.BannerRequest
import io.bidmachine.banner.BannerSize
import io.bidmachine.banner.BannerView
import io.bidmachine.utils.BMError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

/**
 * createView and createRequest default to the BannerView constructor and a bid-payload
 * BannerRequest builder; callers may pass other factories.
 */
class BidMachineAdViewAdapter(
	private val context: Context,
	private val adm: String,
	private val size: CloudXAdViewSize,
	@Volatile
	private var listener: CloudXAdViewAdapterListener?,
	private val logger: CloudXLogger,
	private val createView: (Context) -> BannerView = ::BannerView,
	private val createRequest: (String, BannerSize) -> BannerRequest = { payload, bannerSize ->
		BannerRequest.Builder()
			.setSize(bannerSize)
			.setBidPayload(payload)
			.build()
	},
) : CloudXAdViewAdapter() {

	// Volatile, so a write in destroy on one thread is seen by callbacks running on another.
	@Volatile
	private var destroyed = false
	private var view: BannerView? = null

	// Each guard below returns before any view exists, so those paths leave nothing to clean up.
	override fun load(params: CloudXAdapterLoadParams) {
		if (!BidMachine.isInitialized()) {
			logger.e("BidMachine SDK not initialized")
			listener?.onAdError(
				CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("BidMachine SDK not initialized")
			)
			return
		}

		if (adm.isEmpty()) {
			logger.e("BidMachine bid payload is empty")
			listener?.onAdError(
				CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("BidMachine bid payload is empty")
			)
			return
		}

		val bannerSize = size.toBidMachineSize() ?: run {
			logger.e("Unsupported BidMachine banner size")
			listener?.onAdError(
				CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError("Unsupported BidMachine banner size")
			)
			return
		}

		val request = createRequest(adm, bannerSize)

		if (!params.tryStartNetworkRequest()) {
			// When the loading did not start, onAdError methods are not invoked
			return
		}

		logger.d("Loading banner ad for BidMachine")

		// Stored so destroy can detach its listener and destroy it.
		val v = createView(context).also { view = it }
		v.setListener(object : BannerListener {
			override fun onAdLoaded(ad: BannerView) {
				if (!destroyed) {
					logger.d("Banner ad loaded for BidMachine")
					// Passes the loaded view itself along with extras taken from its auction
					// result.
					listener?.onAdLoaded(ad, ad.auctionResult.creativeExtras())
				}
			}
			override fun onAdLoadFailed(ad: BannerView, error: BMError) {
				if (!destroyed) {
					logger.e("Banner ad failed to load for BidMachine: ${error.code} ${error.message}")
					listener?.onAdError(error.toCloudXError())
				}
			}
			override fun onAdImpression(ad: BannerView) {
				if (!destroyed) {
					logger.d("Banner ad displayed for BidMachine")
					// One BidMachine impression is reported as both displayed and impression, in
					// that order.
					listener?.onAdDisplayed()
					listener?.onAdImpression()
				}
			}
			override fun onAdShowFailed(ad: BannerView, error: BMError) {
				if (!destroyed) {
					logger.e("Banner ad show failed for BidMachine: ${error.code} ${error.message}")
					// Show failures are converted with toDisplayError, unlike load failures, which
					// use toCloudXError.
					listener?.onAdError(error.toDisplayError())
				}
			}
			override fun onAdClicked(ad: BannerView) {
				if (!destroyed) {
					logger.d("Banner ad clicked for BidMachine")
					listener?.onAdClicked()
				}
			}
			override fun onAdExpired(ad: BannerView) {
				if (!destroyed) {
					logger.w("BidMachine banner ad expired")
					listener?.onAdError(
						CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("BidMachine banner ad expired")
					)
				}
			}
		})
		v.load(request)
	}

	override fun destroy() {
		logger.d("Destroying banner ad for BidMachine")
		// The flag is set first so callbacks already in flight are dropped before the view is torn
		// down.
		destroyed = true
		view?.setListener(null)
		view?.destroy()
		view = null
		listener = null
	}
}
