/*
 * placement and customData come with each show, so a loaded ad receives them only when it is
 * shown.
 */
package io.cloudx.sdk.mediator

import android.app.Activity
import androidx.annotation.Keep

/**
 * What a full-screen mediator's show receives: the Activity to show from and the publisher's
 * placement and custom data.
 */
@Keep
interface CloudXMediatorShowParams {
    val activity: Activity
    val placement: String?
    val customData: String?
}
