package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * In-session auction-config apply path.
 *
 * Parses a `config` envelope from a raw auction response body and hands the resolved config to
 * [ConfigStore.applyCandidate]. Every failure path returns quietly and never blocks the bid path;
 * a present-but-malformed envelope (or an unparseable resolved config) is surfaced through the
 * injected [reportMalformed].
 *
 * When [enabled] returns `false`, every body is a no-op: nothing is parsed or applied.
 */
internal class AuctionConfigSignalHandler(
    private val store: ConfigStore,
    /**
     * Non-blocking report of a malformed config envelope. Provide a no-op when not needed.
     */
    private val reportMalformed: (eventName: String, description: String?) -> Unit,
    /** Read per body. `false` → every body is a no-op. */
    private val enabled: () -> Boolean = { store.inSessionConfigApplyEnabled },
    /** Scope the handling runs on. Default = a dedicated IO scope. */
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AuctionConfigSignal"),
) : AuctionConfigSignalSink {

    // Cancels every pending handle launched by onAuctionResponse; bodies received afterwards are
    // launched on a cancelled scope and never run.
    fun cancel() {
        scope.cancel()
    }

    // Called from the bid path, so parsing and applying are moved off the caller's thread and this
    // returns right after launching.
    override fun onAuctionResponse(body: String) {
        // The flag is checked on the caller's thread before launching, so a disabled handler never
        // schedules work.
        if (!enabled()) return
        scope.launch { handle(body) }
    }

    // Runs inline on the caller's coroutine; failures are reported or dropped, never thrown back
    // to the caller.
    internal suspend fun handle(body: String) {
        if (body.isEmpty()) return
        when (val envelope = parseConfigEnvelope(body)) {
            is EnvelopeParse.Absent -> Unit
            is EnvelopeParse.Malformed ->
                reportMalformed("Config envelope ignored: ${envelope.reason}", null)
            is EnvelopeParse.Present -> applyEnvelope(envelope)
        }
    }

    private suspend fun applyEnvelope(envelope: EnvelopeParse.Present) {
        // The envelope's own JSON replaces rawJson so the cache can later persist exactly what the
        // server sent.
        jsonToConfig(envelope.configJson).fold(
            onSuccess = { parsed ->
                val resolved = parsed.copy(rawJson = envelope.configJson)
                store.applyCandidate(
                    candidate = resolved,
                    revision = envelope.revision,
                    source = ApplySource.AuctionEnvelope,
                )
            },
            onFailure = { err ->
                reportMalformed(
                    "Config envelope ignored: resolved_config_unparseable",
                    err.message,
                )
            },
        )
    }
}
