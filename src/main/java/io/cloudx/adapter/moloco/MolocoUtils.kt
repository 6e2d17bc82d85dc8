package io.cloudx.adapter.moloco

import android.os.Bundle
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.MolocoAdError
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/** How the adapter names its mediation to Moloco. */
internal val molocoMediationInfo = MediationInfo("CloudX")

/** The Moloco placement a bid serves, from the bid's server extras. */
internal fun getMolocoPlacementId(serverExtras: Bundle): String? = serverExtras.getString("placement_id")

/** Moloco errors carry only a description; a failed show is a display failure. */
internal fun MolocoAdError.toCloudXError(isShowError: Boolean = false): CloudXError =
    (if (isShowError) CloudXErrorCode.ADAPTER_DISPLAY_FAILED else CloudXErrorCode.ADAPTER_INTERNAL_ERROR)
        .toCloudXError("[Moloco] $description")
