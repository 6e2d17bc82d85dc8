/*
 * For each of the six adapter networks, loads its MetadataProvider object by class name and checks
 * that it reports adapter API version 1 and a minimum SDK version code no higher than 4_010_000.
 */
package io.cloudx.adapter

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.internal.AdNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdapterDiscoveryTest {

    /** Without a compatible MetadataProvider the SDK skips the network and none of its adapters is reached. */
    @Test
    fun everyAdapterPackageDeclaresMetadataTheSdkAccepts() {
        listOf(AdNetwork.BidMachine, AdNetwork.GoogleWaterfall, AdNetwork.Mintegral, AdNetwork.Moloco, AdNetwork.UnityAds, AdNetwork.Vungle)
            .forEach { network ->
                val metadata = adapterObject<CloudXAdapterMetadataProvider>(network, "MetadataProvider")
                // The network name is the failure message, so a failure says which network broke.
                assertEquals(network.networkName, 1, metadata.adapterApiVersion)
                assertTrue(network.networkName, metadata.minimumSdkVersionCode <= 4_010_000)
            }
    }
}
