/*
 * Exposes version facts as abstract properties; the minimum SDK version comes both as a name and
 * as an Int code, matching sdkVersion and sdkVersionCode in the mediator params.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import androidx.annotation.Keep

/**
 * Versions of a mediator plug-in. A mediator ships it as the Kotlin object
 * `io.cloudx.mediator.<name>.MetadataProvider`; the SDK reports it in the config request.
 */
@Keep
abstract class CloudXMediatorMetadataProvider {
    abstract val mediatorVersion: String
    abstract val mediatorSdkVersion: String
    abstract val minimumSdkVersion: String
    abstract val minimumSdkVersionCode: Int
    abstract val mediatorApiVersion: Int
    abstract val extras: Bundle
}
