package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * The lowest revenue per impression, in USD, a mediator's ad must bring to be worth loading.
 */
@Keep
data class CloudXMediatorFloor(val value: Double)
