package io.cloudx.sdk.internal.ads

/** Inputs of one [AdWrapper.load]; a null floor loads without a price floor. */
internal data class AdWrapperLoadParams(
    val floorRevenuePerImpressionUsd: Double? = null,
)
