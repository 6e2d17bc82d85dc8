package io.cloudx.sdk.internal.config

/**
 * An immutable, versioned view of the [Config] the SDK is currently running, with the "cold"
 * fields pinned to their launch values (see [ConfigFieldPolicy]). The latest one is
 * [ConfigStore.current].
 *
 * @property generation Dense per-apply counter (the initial config is `1`).
 * @property revision Ordering revision of the applied config, or null when it carried none (or a
 *   zero revision).
 * @property fetchedAtMs When the config was fetched (wall-clock ms).
 * @property config The merged (cold-pinned) config.
 * @property source Which transport last set this snapshot ([ApplySource.Init] at launch).
 * @property fetchedAtElapsedRealtimeMs Monotonic fetch clock (elapsed realtime ms). Defaulted to
 *   [fetchedAtMs] for hand-built snapshots; [ConfigStore] always sets it explicitly.
 */
internal data class ConfigSnapshot(
    val generation: Int,
    val revision: ConfigRevision?,
    val fetchedAtMs: Long,
    val config: Config,
    val source: ApplySource,
    val fetchedAtElapsedRealtimeMs: Long = fetchedAtMs,
)
