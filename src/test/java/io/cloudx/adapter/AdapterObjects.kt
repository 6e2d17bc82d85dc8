/*
 * Shared helpers for the adapter tests. They reach each network's adapter singleton by reading the
 * INSTANCE field of the class built from the network's package prefix. They also run an adapter
 * initializer end to end with a listener that turns the result into a short string.
 * initializeAdapter idles the main looper before reading the outcome, so answers posted there are
 * counted.
 */
package io.cloudx.adapter

import android.os.Bundle
import android.os.Looper
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** [network]'s adapter object [name], found by class name as the SDK's resolver finds it. */
inline fun <reified T> adapterObject(network: AdNetwork, name: String): T =
    Class.forName(network.toAdapterPackagePrefix() + name).getField("INSTANCE").get(null) as T

/** Runs what the network stand-ins posted to the main thread. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Initializes [network]'s adapter with [initData] as the SDK does; "initialized" or "failed <code>". */
fun initializeAdapter(network: AdNetwork, initData: Bundle): String {
    // Left as is when neither callback fires before idling ends, so a silent adapter shows up as a
    // distinct result.
    var outcome = "no answer"
    adapterObject<CloudXAdapterInitializer>(network, "Initializer").initialize(
        AdapterParamsFactory.createInitParams(
            context = RuntimeEnvironment.getApplication(),
            serverExtras = initData,
            testMode = true,
            listener = object : CloudXAdapterInitListener {
                override fun onInitialized() {
                    outcome = "initialized"
                }

                override fun onInitializationFailed(error: CloudXError) {
                    // Only the code is kept, so callers compare against names such as
                    // ADAPTER_INVALID_SERVER_EXTRAS.
                    outcome = "failed ${error.code}"
                }
            },
            component = "${network.networkName}Initializer",
        )
    )
    idleMain()
    return outcome
}
