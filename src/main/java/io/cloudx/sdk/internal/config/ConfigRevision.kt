/*
 * Models a config revision watermark that can be compared against a server revision and
 * round-tripped through short JSON keys. Both isBehind and isZero treat a blank hash as absent.
 * fromJson returns null instead of a zero revision, so a parsed revision never equals LEGACY.
 */
package io.cloudx.sdk.internal.config

import org.json.JSONObject
import java.math.BigDecimal

/**
 * Config revision the client persists as its watermark.
 *
 * - [version] — revision version.
 * - [hash] — configuration digest.
 * - [algorithm] — optional hash algorithm tag.
 *
 * The bootstrap watermark is [LEGACY] = `ConfigRevision(0L, null)`.
 */
data class ConfigRevision(
    val version: Long,
    val hash: String?,
    val algorithm: Int? = null,
) {

    /** True iff [server] is a non-zero revision worth adopting over this one. */
    fun isBehind(server: ConfigRevision): Boolean {
        if (server.isZero) return false
        // Equal versions still pass, so a different hash at the same version is adopted: local (3,
        // "a") against server (3, "b") returns true.
        if (server.version < version) return false
        if (server.normalizedHash == normalizedHash) return false

        // Algorithm tags block adoption only when both sides carry one and they differ; a null on
        // either side is ignored.
        algorithm?.let { localAlgorithm ->
            server.algorithm?.let { serverAlgorithm ->
                if (localAlgorithm != serverAlgorithm) return false
            }
        }
        return true
    }

    private val normalizedHash: String?
        get() = hash?.takeUnless { it.isBlank() }

    val isZero: Boolean
        get() = version == 0L && normalizedHash == null

    fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_VERSION, version)
        hash?.let { put(KEY_HASH, it) }
        algorithm?.let { put(KEY_ALGORITHM, it) }
    }

    companion object {
        private const val KEY_VERSION = "v"
        private const val KEY_HASH = "h"
        private const val KEY_ALGORITHM = "a"

        /** Bootstrap/legacy watermark. */
        val LEGACY: ConfigRevision = ConfigRevision(0L, null)

        fun fromJson(json: JSONObject?): ConfigRevision? {
            if (json == null) return null
            val version = (json.opt(KEY_VERSION) as? Number) ?: return null
            val versionValue = try {
                // Going through the string form rejects fractional or out-of-range values: 2.5
                // makes longValueExact throw, which yields null.
                val decimal = version.toString().toBigDecimalOrNull() ?: return null
                decimal.longValueExact()
            } catch (_: ArithmeticException) {
                return null
            }
            if (versionValue < 0) return null

            val hash = (json.opt(KEY_HASH) as? String)?.takeUnless { it.isBlank() }
            // A non-integer tag such as 1.5 becomes a null algorithm rather than failing the
            // parse.
            val algorithm = (json.opt(KEY_ALGORITHM) as? Number)?.toString()?.toIntOrNull()
            val revision = ConfigRevision(versionValue, hash, algorithm)
            return if (revision.isZero) null else revision
        }
    }
}
