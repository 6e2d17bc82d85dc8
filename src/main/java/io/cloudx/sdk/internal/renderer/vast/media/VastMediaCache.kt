package io.cloudx.sdk.internal.renderer.vast.media

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Small local cache for VAST media files, named by the SHA-256 of the media URL.
 */
internal class VastMediaCache(
    private val cacheRoot: File,
    private val maxDirectoryBytes: Long = MAX_CACHE_DIR_BYTES,
) {

    private class LeaseState {
        val lock = Any()
        var references = 0
    }

    fun fileFor(mediaUrl: String, extension: String): File {
        cacheRoot.mkdirs()
        return File(cacheRoot, "${sha256(mediaUrl)}.$extension")
    }

    fun partFileFor(finalFile: File): File {
        val counter = partCounter.incrementAndGet()
        return File(finalFile.parentFile, "${finalFile.name}.$counter$PART_SUFFIX")
    }

    fun touch(file: File, nowEpochMs: Long = System.currentTimeMillis()) {
        file.setLastModified(nowEpochMs)
    }

    /**
     * Borrows a finalized cache entry for an active renderer session.
     *
     * While the lease is held the file is not evicted by capacity or orphan sweeps. If the file
     * no longer exists, this returns null.
     */
    fun acquire(file: File): VastMediaLease? {
        val key = file.absolutePath
        // Re-check the map so release() that evicted an empty entry cannot drop this fresh lease.
        while (true) {
            val state = leaseStateFor(file)
            synchronized(state.lock) {
                // A release() that dropped this state from the map after leaseStateFor() returned
                // it leaves a detached lock, so loop and fetch the current state instead.
                if (leaseStates[key] !== state) return@synchronized false
                if (!file.exists()) return null
                state.references += 1
                return VastMediaLease(file) { release(file) }
            }
        }
    }

    private fun release(file: File) {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            if (state.references > 1) {
                state.references -= 1
                return
            }
            // Ignore an extra release once the count has already dropped to zero.
            if (state.references == 0) return
            // The last lease owner deletes the file, so a delete() refused earlier because of this
            // lease is carried out here.
            state.references = 0
            deleteFile(file)
            evictLeaseStateIfDead(file, state)
        }
    }

    fun delete(file: File) {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            // A leased file is left in place; the final release() removes it instead.
            if (state.references > 0) {
                return
            }
            deleteFile(file)
            evictLeaseStateIfDead(file, state)
        }
    }

    private fun deleteFile(file: File) {
        // A failed delete counts only if the file is still there, and then removal is deferred to
        // JVM exit.
        if (!file.delete() && file.exists()) {
            file.deleteOnExit()
        }
    }

    /**
     * Free disk space for an incoming download, but never unlink media a live player still holds.
     *
     * Oldest entries are evicted first; retained entries are skipped, so retained content can
     * keep the directory above [maxDirectoryBytes].
     *
     * @return true when the caller may proceed, false when all possible budget is retained.
     */
    fun ensureCapacity(expectedBytes: Long): Boolean {
        // A download larger than the whole budget can never fit, even in an empty directory.
        if (expectedBytes > maxDirectoryBytes) return false
        // Oldest modification time first, so touch() on use keeps recent entries. An unlistable
        // directory lets the caller proceed.
        val files = cacheRoot.listFiles()?.sortedBy { it.lastModified() } ?: return true
        var usedBytes = files.fold(0L) { total, file -> total + file.length() }
        for (file in files) {
            // Stop as soon as the new bytes fit, so no more than needed is evicted.
            if (usedBytes + expectedBytes <= maxDirectoryBytes) {
                break
            }
            // A retained or undeletable file subtracts zero, so usedBytes stays accurate and the
            // loop moves on.
            usedBytes -= deleteIfUnretained(file)
        }
        return usedBytes + expectedBytes <= maxDirectoryBytes
    }

    fun sweepOrphans(nowEpochMs: Long = System.currentTimeMillis()) {
        try {
            val files = cacheRoot.listFiles() ?: return
            for (file in files) {
                val isPart = file.name.endsWith(PART_SUFFIX)
                val age = nowEpochMs - file.lastModified()
                // A `.part` file older than a minute is assumed abandoned; final files get six
                // hours before being treated as leaked.
                val isPartOrphan = isPart && age > PART_ORPHAN_TTL.inWholeMilliseconds
                val isLeakedFinal = !isPart && age > ORPHAN_TTL.inWholeMilliseconds
                if (isPartOrphan || isLeakedFinal) {
                    deleteIfUnretained(file)
                }
            }
        } catch (e: SecurityException) {
        }
    }

    /**
     * Re-checks retention immediately before unlinking. Returns the number of bytes actually
     * deleted, so zero means the file was kept.
     */
    private fun deleteIfUnretained(file: File): Long {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            if (state.references > 0) {
                return 0L
            }
            // Length is read before deleting, since a deleted file reports zero.
            val deletedBytes = file.length()
            val deleted = file.delete()
            evictLeaseStateIfDead(file, state)
            return if (deleted) deletedBytes else 0L
        }
    }

    private fun evictLeaseStateIfDead(file: File, state: LeaseState) {
        if (state.references == 0 && !file.exists()) {
            // Removes only if the map still holds this exact state, so a newer state put by
            // another thread survives.
            leaseStates.remove(file.absolutePath, state)
        }
    }

    private fun leaseStateFor(file: File): LeaseState {
        val key = file.absolutePath
        leaseStates[key]?.let { return it }
        val fresh = LeaseState()
        // putIfAbsent settles a race: both callers end up with the same state, whichever was
        // inserted first.
        return leaseStates.putIfAbsent(key, fresh) ?: fresh
    }

    /**
     * Hashes the URL so the file name has a fixed length and no path separators.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    internal companion object {
        const val PART_SUFFIX = ".part"
        /**
         * 200 MiB, that is 209,715,200 bytes.
         */
        const val MAX_CACHE_DIR_BYTES = 200L * 1024L * 1024L

        /**
         * Process-wide counter so concurrent downloads never share a `.part` path.
         */
        private val partCounter = AtomicLong()

        /**
         * One synchronized state per absolute final path, shared across all VastMediaCache
         * instances pointing at the same directory.
         */
        private val leaseStates = ConcurrentHashMap<String, LeaseState>()

        val PART_ORPHAN_TTL: Duration = 60.toDuration(DurationUnit.SECONDS)
        val ORPHAN_TTL: Duration = 6.toDuration(DurationUnit.HOURS)

        fun forContext(context: Context): VastMediaCache = VastMediaCache(
            cacheRoot = File(context.cacheDir, CACHE_DIR_NAME),
        )

        internal const val CACHE_DIR_NAME = "cloudx_vast"
    }
}
