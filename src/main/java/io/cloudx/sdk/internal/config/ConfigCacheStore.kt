package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import org.json.JSONObject

/**
 * Single on-disk store for the config body in one JSON envelope:
 * `{appKey, sdkVersion, body, revision, fetchedAtMs}`.
 *
 * • **Key- and format-validating** — an entry for a different app key OR a different SDK version is
 *   treated as a miss and wiped. Any corruption wipes and reads as "absent".
 * • **`noBackupFilesDir`** — the cache lives in the no-backup directory.
 *
 * Instantiate per Context via [instance]; the application context is used so we don't hold an Activity.
 */
class ConfigCacheStore(private val dir: File) {

    companion object {
        private const val KEY_APP_KEY = "appKey"
        private const val KEY_SDK_VERSION = "sdkVersion"
        private const val KEY_BODY = "body"
        private const val KEY_REVISION = "revision"
        private const val KEY_FETCHED_AT_MS = "fetchedAtMs"

        private val singleton = ContextSingleton(ConfigCacheStore::createInstance)

        private fun createInstance(context: Context): ConfigCacheStore {
            return ConfigCacheStore(
                File(context.applicationContext.noBackupFilesDir, "cloudx_config_cache_dir")
            )
        }

        fun instance(context: Context): ConfigCacheStore = singleton.get(context)
    }

    private val logger = CXLogger.forComponent("ConfigCacheStore")

    private fun file(): File = File(dir, "cloudx_config_cache")

    /** Body for `appKey` + `sdkVersion`, or null on miss/corruption. Never a parsed config. */
    fun read(appKey: String, sdkVersion: String): String? = readEntry(appKey, sdkVersion)?.body

    /** Full entry (body + committed revision + fetch time) for `appKey` + `sdkVersion`, or null on miss. */
    fun readEntry(appKey: String, sdkVersion: String): ConfigCacheEntry? {
        val f = file()
        if (!f.exists()) return null
        return try {
            val json = JSONObject(f.readText())
            val storedKey = json.optString(KEY_APP_KEY)
            // A missing key reads as "", which never matches a real app key and so counts as a
            // miss and a wipe.
            if (storedKey != appKey) {
                // A different app key's cache must not be used for this key — and must not survive.
                wipe()
                return null
            }
            val storedSdkVersion = json.optString(KEY_SDK_VERSION)
            if (storedSdkVersion != sdkVersion) {
                // A cache written by a different SDK version must not be used — and must not survive.
                wipe()
                return null
            }
            val body = json.optString(KEY_BODY)
            // An empty or absent body is a miss but, unlike a key or version mismatch, the file is
            // kept.
            if (body.isEmpty()) null else ConfigCacheEntry(
                body = body,
                revision = ConfigRevision.fromJson(json.optJSONObject(KEY_REVISION)),
                fetchedAtMs = json.optLong(KEY_FETCHED_AT_MS, -1L).takeIf { it >= 0 },
            )
        } catch (e: Exception) {
            // Covers unparseable JSON and read errors alike; each leaves no file behind for the
            // next read.
            logger.w("Failed to read config cache; wiping and treating as miss", e)
            wipe()
            null
        }
    }

    /**
     * Replace the cached body. [revision] and [fetchedAtMs] are only stored when non-null.
     * Synchronous.
     */
    fun write(
        appKey: String,
        sdkVersion: String,
        rawJson: String,
        revision: ConfigRevision? = null,
        fetchedAtMs: Long? = null,
    ) {
        // Outside the try, so a failure here reaches the caller instead of being logged.
        ensureDir()
        try {
            val json = JSONObject().apply {
                put(KEY_APP_KEY, appKey)
                put(KEY_SDK_VERSION, sdkVersion)
                put(KEY_BODY, rawJson)
                if (revision != null) put(KEY_REVISION, revision.toJson())
                if (fetchedAtMs != null) put(KEY_FETCHED_AT_MS, fetchedAtMs)
            }
            // The whole envelope is rewritten each time; a write without revision or fetchedAtMs
            // drops earlier values.
            file().writeText(json.toString())
        } catch (e: Exception) {
            logger.w("Failed to write config cache", e)
        }
    }

    fun wipe() {
        try {
            // A missing file just makes delete() return false; only thrown errors get logged.
            file().delete()
        } catch (e: Exception) {
            logger.w("Failed to wipe config cache", e)
        }
    }

    private fun ensureDir() {
        if (!dir.exists()) dir.mkdirs()
    }
}
