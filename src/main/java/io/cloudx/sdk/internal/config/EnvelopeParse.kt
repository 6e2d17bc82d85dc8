package io.cloudx.sdk.internal.config

/** Outcome of reading the optional envelope off a raw config body. */
internal sealed class EnvelopeParse {
    /**
     * Used when the body carries no envelope, so the whole body is treated as config.
     */
    object Absent : EnvelopeParse()
    data class Present(val revision: ConfigRevision, val configJson: String) : EnvelopeParse()
    data class Malformed(val reason: String) : EnvelopeParse()
}
