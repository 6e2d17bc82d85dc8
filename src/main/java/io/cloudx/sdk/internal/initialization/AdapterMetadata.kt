package io.cloudx.sdk.internal.initialization

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.util.toJsonObject
import org.json.JSONObject

/**
 * What an installed adapter's MetadataProvider declared, for [network].
 */
internal data class AdapterMetadata(
    val network: AdNetwork,
    val adapterVersion: String,
    val networkSdkVersion: String,
    val minimumSdkVersion: String,
    val minimumSdkVersionCode: Int,
    val adapterApiVersion: Int,
    val extras: Bundle,
)

/**
 * The entry sent in the config and bid requests' `adapters` arrays; the network goes by its wire
 * name.
 */
internal fun AdapterMetadata.toJsonObject(): JSONObject = JSONObject()
    .put("network", network.toBidRequestString())
    .put("adapterVersion", adapterVersion)
    .put("networkSdkVersion", networkSdkVersion)
    .put("minimumSdkVersion", minimumSdkVersion)
    .put("minimumSdkVersionCode", minimumSdkVersionCode)
    .put("adapterApiVersion", adapterApiVersion)
    .put("extras", extras.toJsonObject())
