package io.cloudx.sdk.internal.httpclient

/** Classification of a DNS resolver's answer. */
internal enum class ResolverVerdict {
    /**
     * HEALTHY is the only non-suspect verdict; UNKNOWN marks answers that could not be classified.
     */
    HEALTHY,
    SUSPECT_DISJOINT,
    SUSPECT_SLOW,
    SUSPECT_FAILED,
    UNKNOWN,
    SUSPECT_SINKHOLE,
}
