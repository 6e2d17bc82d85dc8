package io.cloudx.sdk.internal.config

/**
 * Outcome of applying a config. [wireName] is the outcome's wire identifier.
 */
internal sealed class ApplyResult(val wireName: String) {
    /** A new config was applied. Diff describes what swapped. */
    data class Applied(val diff: ConfigDiff) : ApplyResult("applied")

    /** Nothing was applied. */
    object NoOp : ApplyResult("noop")

    /** The incoming config was rejected for the given reason. */
    data class Rejected(val reason: String) : ApplyResult("rejected")
}
