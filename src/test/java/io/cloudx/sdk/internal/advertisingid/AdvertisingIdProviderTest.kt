/*
 * Checks that in the Robolectric environment AdvertisingIdProvider loads an info with no
 * advertising ID and limit-ad-tracking off, and AppSetIdProvider loads null. Both return these
 * values rather than throwing.
 */
package io.cloudx.sdk.internal.advertisingid

import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdvertisingIdProviderTest {

    @Test
    fun withoutPlayServicesNoAdvertisingOrAppSetIdIsReported() = runBlocking {
        val context = RuntimeEnvironment.getApplication()

        assertEquals(AdvertisingIdInfo(advertisingId = null, isLimitAdTrackingEnabled = false),
            AdvertisingIdProvider(context).load())
        assertNull(AppSetIdProvider(context).load())
    }
}
