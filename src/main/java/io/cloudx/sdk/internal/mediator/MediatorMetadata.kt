package io.cloudx.sdk.internal.mediator

import android.os.Bundle
import io.cloudx.sdk.internal.util.toJsonObject
import org.json.JSONObject

/**
 * Versions an installed mediator plug-in reports through its MetadataProvider.
 */
internal data class MediatorMetadata(
    val mediatorName: String,
    val mediatorVersion: String,
    val mediatorSdkVersion: String,
    val minimumSdkVersion: String,
    val minimumSdkVersionCode: Int,
    val mediatorApiVersion: Int,
    val extras: Bundle,
)

/** One entry of the config request's "mediators" array. */
internal fun MediatorMetadata.toJsonObject(): JSONObject = JSONObject()
    .put("mediatorName", mediatorName)
    .put("mediatorVersion", mediatorVersion)
    .put("mediatorSdkVersion", mediatorSdkVersion)
    .put("minimumSdkVersion", minimumSdkVersion)
    .put("minimumSdkVersionCode", minimumSdkVersionCode)
    .put("mediatorApiVersion", mediatorApiVersion)
    .put("extras", extras.toJsonObject())
