package io.cloudx.sdk.internal.config

/** Injectable sink for apply-related telemetry. */
internal interface ConfigApplyTelemetry {
    /** Reports the apply result for a candidate from the given `source`. */
    fun onApplyResult(source: ApplySource, result: ApplyResult, snapshot: ConfigSnapshot)

    /** Reports a rejected candidate. Default no-op. */
    fun onCandidateRejected(source: ApplySource, cause: String) {}

    /** No-op sink. */
    object None : ConfigApplyTelemetry {
        /**
         * Only the required callback is overridden; rejections fall back to the interface's no-op
         * default.
         */
        override fun onApplyResult(source: ApplySource, result: ApplyResult, snapshot: ConfigSnapshot) {}
    }
}
