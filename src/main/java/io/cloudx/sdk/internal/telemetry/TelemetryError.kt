package io.cloudx.sdk.internal.telemetry

import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXError
import io.cloudx.sdk.internal.wireErrorCode
import org.json.JSONObject

// Wire code reported for media-asset download failures.
const val CLOUDX_WIRE_CODE_ASSET_DOWNLOAD_ERROR: Int = 625

// Bundle key flagging a media-asset download failure.
const val EXTRA_ASSET_DOWNLOAD_FAILURE: String = "cloudx_asset_download_failure"

/**
 * An error as telemetry reports it: its wire [code], [description] and optional [details].
 */
internal data class TelemetryError(
    val code: Int,
    val description: String,
    val details: String?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("code", code)
        .put("description", description)
        .put("details", details)
}

/**
 * Convert a CloudXError into a TelemetryError for embedding in telemetry payloads.
 */
internal fun CloudXError.toTelemetryError(): TelemetryError {
    // Prefers the wire code carried by the error (such as the asset-download override) and falls
    // back to the error's own code when none is set.
    val wireCode = wireErrorCode ?: this.code.code
    return TelemetryError(
        code = wireCode,
        description = this.message,
        details = this.cause?.toString(),
    )
}

/**
 * If [extraInfo] flags a media-asset download failure, swap the error's wire code
 * to the asset-download code. Otherwise returns the error unchanged.
 */
internal fun CloudXError.withWireErrorCodeFrom(extraInfo: Bundle?): CloudXError =
    if (extraInfo?.getBoolean(EXTRA_ASSET_DOWNLOAD_FAILURE) == true) {
        (this as? CXError)?.copy(
            wireErrorCode = CLOUDX_WIRE_CODE_ASSET_DOWNLOAD_ERROR,
        ) ?: this
    } else {
        // Errors that are not CXError, and bundles without the flag, pass through unchanged.
        this
    }
