/*
 * Suspends until the supplied gate evaluates the request, then hands back that verdict unchanged,
 * adding no checks of its own.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict

internal suspend fun evaluateWithGate(
    gate: CloudXAdQualityGate,
    request: CloudXAdQualityRequest,
): CloudXAdQualityVerdict = gate.evaluate(request)
