package io.cloudx.sdk

import adserver.StandInAdServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudXInitTest {

    @Test
    fun initializeFetchesTheConfigAndReportsTheAdUnits() = StandInSdk().use { sdk ->
        assertNull(sdk.error)
        assertTrue(
            sdk.configuration!!.adUnitConfigurations.keys.containsAll(
                setOf("banner-1", "mrec-1", "interstitial-1", "rewarded-1", "app-open-1", "native-1"),
            ),
        )
        assertEquals(1, sdk.server.requestsTo("/init").size)
    }

    @Test
    fun aRefusedAppKeyIsReported() = StandInSdk(appKey = "unknown-key").use { sdk ->
        assertNull(sdk.configuration)
        assertEquals(CloudXErrorCode.NETWORK_CLIENT_ERROR, sdk.error!!.code)
    }
}
