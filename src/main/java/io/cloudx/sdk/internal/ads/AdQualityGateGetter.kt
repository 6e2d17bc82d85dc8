package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.internal.connector.AdQualityGateHolder

/**
 * Supplies the current ad-quality gate from [AdQualityGateHolder]; null when none is set.
 */
internal class AdQualityGateGetter(
    private val holder: AdQualityGateHolder,
) : () -> CloudXAdQualityGate? {
    /**
     * Reads the holder on every call, so a gate set or cleared later is seen by the next load.
     */
    override fun invoke(): CloudXAdQualityGate? = holder.get()
}
