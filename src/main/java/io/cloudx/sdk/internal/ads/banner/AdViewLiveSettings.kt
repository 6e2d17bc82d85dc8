package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.config.Config.AdUnit
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.toAdType
import java.util.concurrent.atomic.AtomicReference

/**
 * Reads live values for mutable fields (`autoRefreshDisabled`, `refreshRateMillis`) from the
 * current ConfigStore snapshot.
 *
 * Validation contract:
 *  - entry exists and matches the kind we were created for -> use it;
 *  - anything else (missing, removed, retyped) -> return the last accepted config's value.
 */
internal class AdViewLiveSettings internal constructor(
    private val configStore: ConfigStore,
    created: AdUnit.AdView,
) {
    /**
     * Fixed at construction so a retyped entry can never be adopted.
     */
    private val createdType: AdType = created.toAdType()
    private val lastRead = AtomicReference(created)

    private fun current(): AdUnit.AdView {
        // Looks up by the id of the last accepted entry; that id never changes, because only
        // same-id entries are ever stored.
        val entry = configStore.current.config.adUnits[lastRead.get().id]
        val candidate = entry as? AdUnit.AdView
        // Kind comparison rejects an entry that kept its id but now maps to another ad type.
        if (candidate != null && candidate.toAdType() == createdType) {
            lastRead.set(candidate)
            return candidate
        }
        return lastRead.get()
    }

    /**
     * Integer division truncates toward zero, so 1500 ms gives 1 second and anything under 1000 ms
     * gives 0.
     */
    fun refreshSeconds(): Int = current().refreshRateMillis / 1000
    fun autoRefreshDisabled(): Boolean = current().autoRefreshDisabled
}
