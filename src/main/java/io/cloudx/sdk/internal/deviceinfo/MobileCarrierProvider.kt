package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns `(carrier, mccmnc)` where `mccmnc` is `simOperator.substring(0,3) + "-" + substring(3)`.
 * [warmUp] does the resolution on an IO scope and persists to [DeviceIdStore] so the next process
 * launch reads the cached value synchronously without re-hitting `TelephonyManager`.
 */
class MobileCarrierProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("MobileCarrierProvider"),
) {

    private val logger: CloudXLogger = CXLogger.forComponent("MobileCarrierProvider")

    private val lock = Any()

    @Volatile
    private var resolved: MobileCarrierData? = null

    /** Reads persisted values. Returns null if mobile_carrier has never been written. */
    fun persistedOrNull(): MobileCarrierData? {
        // Presence of the carrier key alone decides; a stored empty carrier still counts as
        // persisted, and a missing mccmnc reads as empty.
        val carrier = if (!store.contains(KEY_MOBILE_CARRIER))
            return null
        else
            store.getString(KEY_MOBILE_CARRIER).orEmpty()
        val mccmnc = store.getString(KEY_MCCMNC).orEmpty()
        return MobileCarrierData(carrier, mccmnc)
    }

    /** Resolves carrier from TelephonyManager, persists to [DeviceIdStore], and caches in memory. */
    fun resolveAndPersist(): MobileCarrierData {
        // The lock makes concurrent callers, such as warmUp and a synchronous read, resolve and
        // write the store only once per instance.
        synchronized(lock) {

            resolved?.let {
                return it // Return in-memory cache first
            }

            val tm = try {
                ContextCompat.getSystemService(context, TelephonyManager::class.java)
            }
            catch (e: Exception) {
                logger.w("Failed to get TelephonyManager", e)
                null
            }
            val carrier = tm?.networkOperatorName.orEmpty()
            val simOperator = tm?.simOperator

            // A sim operator of at least five digits splits after the mcc, e.g. "310260" gives
            // "310-260"; anything shorter yields an empty string.
            val mccmnc = if (!simOperator.isNullOrEmpty() && simOperator.length >= 5) {
                "${simOperator.substring(0, 3)}-${simOperator.substring(3)}"
            } else {
                ""
            }

            // Empty values are stored too, so persistedOrNull returns data afterwards and
            // resolution is not retried in a later process.
            store.putString(KEY_MOBILE_CARRIER, carrier)
            store.putString(KEY_MCCMNC, mccmnc)

            val result = MobileCarrierData(carrier = carrier, mccmnc = mccmnc)

            resolved = result

            return result
        }
    }

    /**
     * Dispatches [resolveAndPersist] on the IO scope.
     */
    fun warmUp() {
        // Fire-and-forget; failures are not surfaced, and callers needing the value call
        // resolveAndPersist directly.
        scope.launch {
            resolveAndPersist()
        }
    }

    companion object {
        private const val KEY_MOBILE_CARRIER = "mobile_carrier"
        private const val KEY_MCCMNC = "mccmnc"

        private val singleton = ContextSingleton { MobileCarrierProvider(it) }
        fun instance(context: Context): MobileCarrierProvider = singleton.get(context)
    }
}
