package io.cloudx.sdk.internal.privacy

/**
 * Holds the effective value, where it came from, and the manual setter's value kept even when the
 * consent framework overrides it.
 */
internal data class ResolvedPrivacyFlag(
    val value: Boolean?,
    val source: Source,
    val manual: Boolean?,
) {
    enum class Source { ConsentFramework, ManualSetter, Unset }

    companion object {
        /**
         * Resolve a privacy flag given the value from the consent framework and the
         * value from the manual setter. Framework wins if present; manual is the fallback.
         */
        fun of(fromConsentFramework: Boolean?, manual: Boolean?): ResolvedPrivacyFlag = when {
            // A non-null framework value wins, even false over a manual true; manual is still
            // recorded.
            fromConsentFramework != null -> ResolvedPrivacyFlag(
                fromConsentFramework,
                Source.ConsentFramework,
                manual,
            )
            manual != null -> ResolvedPrivacyFlag(manual, Source.ManualSetter, manual)
            else -> ResolvedPrivacyFlag(null, Source.Unset, null)
        }
    }
}
