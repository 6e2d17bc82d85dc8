/*
 * Keeps the install id in memory after the first load, so only the first call reads or writes
 * preferences, and it does so on the IO context. warmUp lets startup pay that cost before the
 * first real caller arrives.
 */
package io.cloudx.sdk.internal.state

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.withIOContext

/**
 * The install id: a random UUID made on first use and kept in [DeviceIdStore], so it stays the
 * same until the app's data is cleared or the app is reinstalled.
 */
class InstallIdProvider(private val store: DeviceIdStore) {

    private val lock = Any()

    @Volatile
    private var installId: String? = null

    suspend fun warmUp() {
        load()
    }

    suspend fun load(): String = installId ?: withIOContext {
        // The lock keeps two first callers from each making and storing a different id.
        synchronized(lock) {
            installId ?: (store.getString(KEY_INSTALL_ID) ?: randomUUID().also { store.putString(KEY_INSTALL_ID, it) })
                .also { installId = it }
        }
    }

    companion object {
        private const val KEY_INSTALL_ID = "cloudx_install_id"

        private val singleton = ContextSingleton { InstallIdProvider(DeviceIdStore.instance(it)) }
        fun instance(context: Context): InstallIdProvider = singleton.get(context)
    }
}
