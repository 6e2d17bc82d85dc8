/*
 * Checks that a quality gate set through CloudX.setAdQualityGate decides whether a native load
 * succeeds. The gate's evaluate() returns a verdict that the test can change. A Blocked verdict
 * ends the load with AD_QUALITY_BLOCKED, and an Allowed verdict lets the ad load and be displayed.
 * The gate is global, so it is cleared in a finally block.
 */
package io.cloudx.sdk

import android.app.Activity
import io.cloudx.sdk.internal.ads.nativead.NativeInAdViewBinders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudXAdQualityGateTest {

    /**
     * verdict is mutable so one gate can serve both loads. displayed records each request passed
     * to onAdDisplayed, which the test uses to wait for the show and to read its ad unit id.
     */
    private class Gate(var verdict: CloudXAdQualityVerdict) : CloudXAdQualityGate {
        val displayed = mutableListOf<CloudXAdQualityRequest>()
        override suspend fun evaluate(request: CloudXAdQualityRequest) = verdict
        override fun onAdDisplayed(request: CloudXAdQualityRequest) {
            displayed += request
        }
    }

    @Test
    fun aBlockingGateFailsTheLoadAndAPassingGateLetsTheAdShow() = StandInSdk().use {
        val gate = Gate(CloudXAdQualityVerdict.Blocked("unsafe creative"))
        CloudX.setAdQualityGate(gate)
        try {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // The native ad view is placed in a shown activity before any load, and both loads
            // reuse it.
            val view = CloudXNativeAdView(activity, NativeInAdViewBinders.mrec())
            activity.setContentView(view)
            val failures = mutableListOf<CloudXError>()
            var loaded = 0
            val loader = CloudX.createNativeAdLoader("native-1")
            loader.nativeAdListener = object : CloudXNativeAdListener {
                override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) { loaded++ }
                override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) { failures += error }
                override fun onNativeAdClicked(ad: CloudXAd) {}
                override fun onNativeAdClosed(ad: CloudXAd) {}
                override fun onNativeAdExpired(ad: CloudXAd) {}
            }

            loader.loadAd(view)
            // runUntil returns whether the condition became true; asserting it fails the test if
            // the failure never arrives.
            assertTrue(StandInSdk.runUntil { failures.isNotEmpty() })
            // single() also checks that exactly one failure was reported.
            assertEquals(CloudXErrorCode.AD_QUALITY_BLOCKED, failures.single().code)
            assertEquals(0, loaded)

            // The same loader and view are reused, so the only thing that changes between the two
            // loads is the verdict.
            gate.verdict = CloudXAdQualityVerdict.Allowed
            loader.loadAd(view)
            assertTrue(StandInSdk.runUntil { gate.displayed.isNotEmpty() })
            assertEquals(1, loaded)
            assertEquals("native-1", gate.displayed.single().adUnitId)
        } finally {
            // Clearing the gate keeps it from affecting later tests.
            CloudX.setAdQualityGate(null)
        }
    }
}
