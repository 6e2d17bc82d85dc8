package io.cloudx.sdk.internal.config

import org.json.JSONException
import org.json.JSONObject

/**
 * Parses the config-response envelope into an [EnvelopeParse] value.
 *
 * The envelope lives in the top-level `ext.cloudx.config` object. The inner
 * `config` value is a JSON object carrying `revision`, `resolvedConfig` and
 * `configPayload`. The revision is returned alongside the body; the
 * `configPayload` string and the serialized revision are written into
 * `resolvedConfig` as `configPayload` and `configRevision`, and the resulting
 * object's string form becomes the returned `jsonBody`.
 *
 * A missing `ext.cloudx.config` yields [EnvelopeParse.Absent]. Any structural
 * malformation inside it (non-object `config`, unparseable revision, missing
 * `resolvedConfig`, missing or blank `configPayload`) yields
 * [EnvelopeParse.Malformed] with a reason.
 *
 * Only `JSONException` is caught. Anything else propagates to the caller
 * instead of silently falling through to `Absent`.
 */
internal fun parseConfigEnvelope(body: String): EnvelopeParse {
    // Any JSONException from the body parse, including an empty string, means there is no envelope
    // rather than a malformed one.
    val root = try {
        JSONObject(body)
    } catch (_: JSONException) {
        // A body that is not JSON carries no envelope.
        return EnvelopeParse.Absent
    }

    // A missing `ext` or `cloudx` object is treated as no envelope, not as Malformed.
    val cloudx = root.optJSONObject("ext")?.optJSONObject("cloudx")
        ?: return EnvelopeParse.Absent

    // `opt(...)` distinguishes "absent" (null) from "present but wrong type"
    // (non-JSONObject value). Only the latter is reported as Malformed.
    val configCandidate = cloudx.opt("config") ?: return EnvelopeParse.Absent
    val config = configCandidate as? JSONObject
        ?: return EnvelopeParse.Malformed(reason = "config_not_object")

    // A null result from fromJson, whether the revision is absent or unparseable, is reported as
    // Malformed with reason "revision".
    val revision = ConfigRevision.fromJson(config.optJSONObject("revision"))
        ?: return EnvelopeParse.Malformed(reason = "revision")

    val resolvedConfig = config.optJSONObject("resolvedConfig")
        ?: return EnvelopeParse.Malformed(reason = "resolved_config")

    // Required + non-blank.
    val configPayload = config.opt("configPayload") as? String
        ?: return EnvelopeParse.Malformed(reason = "config_payload")
    // A whitespace-only payload such as "  " fails the same way as a missing or non-string one.
    if (configPayload.isBlank()) {
        return EnvelopeParse.Malformed(reason = "config_payload")
    }

    // This mutates the parsed resolvedConfig in place and overwrites any `configPayload` or
    // `configRevision` keys it already had.
    resolvedConfig.put("configPayload", configPayload)
    // Stamp the parsed revision into resolvedConfig as a nested JSON object.
    resolvedConfig.put("configRevision", revision.toJson())
    // The returned jsonBody includes both stamped keys, so consumers read the payload and revision
    // from the body itself.
    return EnvelopeParse.Present(revision = revision, configJson = resolvedConfig.toString())
}
