package io.cloudx.sdk.internal.config

/**
 * The result of diffing two config snapshots field-by-field, classified into
 * hot-section changes and cold-section changes. Empty when nothing changed.
 */
data class ConfigDiff(
    val hotChanged: List<String>,
    val coldChanged: List<String>,
) {
    /**
     * Both buckets must be empty; one hot change alone makes the diff non-empty.
     */
    val isEmpty: Boolean get() = hotChanged.isEmpty() && coldChanged.isEmpty()

    companion object {
        /** A diff with nothing in either bucket. */
        val EMPTY = ConfigDiff(emptyList(), emptyList())
    }
}
