/*
 * Checks that InstallIdProvider returns the same install id from a fresh provider over the same
 * DeviceIdStore. Once that store's shared preferences are wiped, it returns a new id.
 */
package io.cloudx.sdk.internal.state

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InstallIdProviderTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /** A new provider and store stand for the next launch of the app. */
    private fun nextLaunchInstallId() = runBlocking { InstallIdProvider(DeviceIdStore(context)).load() }

    @Test
    fun installIdIsKeptAcrossLaunchesUntilTheAppDataIsCleared() {
        val first = nextLaunchInstallId()
        assertEquals(first, nextLaunchInstallId())

        // Clearing the cloudx_device_ids preferences with commit() clears app data synchronously,
        // before the next load runs.
        context.getSharedPreferences("cloudx_device_ids", Context.MODE_PRIVATE).edit().clear().commit()
        assertNotEquals(first, nextLaunchInstallId())
    }
}
