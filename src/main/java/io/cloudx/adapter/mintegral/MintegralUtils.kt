package io.cloudx.adapter.mintegral

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/** True once the [Initializer] has initialized the Mintegral SDK. */
internal fun isMintegralSdkInitialized(): Boolean = Initializer.isInitialized

/** The Mintegral placement a bid serves, from the bid's server extras. */
internal fun getMintegralPlacementId(serverExtras: Bundle): String? = serverExtras.getString("placement_id")

/** The Mintegral ad unit a bid serves, from the bid's server extras. */
internal fun getMintegralAdUnitId(serverExtras: Bundle): String? = serverExtras.getString("ad_unit_id")

/** The creative id as extra info, or null when Mintegral gave none. */
internal fun mintegralCreativeIdExtras(creativeId: String?): Bundle? =
    creativeId?.takeIf { it.isNotBlank() }?.let { id -> Bundle(1).apply { putString("creative_id", id) } }

/** Mintegral load failures carry only a message. */
internal fun toMintegralError(msg: String?): CloudXError =
    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[Mintegral] ${msg ?: "Ad load failed"}")
