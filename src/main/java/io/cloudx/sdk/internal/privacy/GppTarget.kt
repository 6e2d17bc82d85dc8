package io.cloudx.sdk.internal.privacy

/**
 * GPP sections the SDK decodes: EU TCF v2 (section id 2), US California (8) and US national (7).
 */
internal enum class GppTarget { EU_TCF, US_CA, US_NATIONAL }
