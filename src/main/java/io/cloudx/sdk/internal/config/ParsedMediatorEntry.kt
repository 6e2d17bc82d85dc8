package io.cloudx.sdk.internal.config

import android.os.Bundle

/** Mediator extracted from the response, paired with its per-entry telemetry payload. */
internal data class ParsedMediatorEntry(
    val mediatorName: String,
    val mediatorDisplayName: String,
    val mediatorExtras: Bundle,
    val timeoutMs: Long?,
    val telemetryPayload: String,
)
