package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import io.cloudx.adapter.googlecommon.toJson
import io.cloudx.adapter.googlecommon.toPlacementFormat
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import org.json.JSONArray
import org.json.JSONException

/**
 * Supplies cached-fill metadata for bid requests.
 *
 * Emits synchronously: an empty bundle when there is no worker, the format is
 * unsupported or nothing is cached; otherwise a bundle whose `fills` entry holds
 * the JSON array of the worker's cached fills for the requested format.
 */
object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    /**
     * Every path calls the listener exactly once before returning, so a caller waiting on extras
     * is never left hanging.
     */
    @Throws(JSONException::class)
    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val worker = WorkerHolder.get()
        if (worker == null) {
            params.logger.d("provideExtras: no worker; emitting empty extras")
            params.listener.onExtrasProvided(Bundle.EMPTY)
            return
        }
        val format = params.adFormat.toPlacementFormat()
        if (format == null) {
            // Defensive: emit empty bundle rather than throw.
            params.logger.d("provideExtras: unsupported adFormat=${params.adFormat.name}; emitting empty extras")
            params.listener.onExtrasProvided(Bundle.EMPTY)
            return
        }

        // The fills are read once into a local, so the size logged and the array built below come
        // from the same set of entries.
        val fills = worker.snapshotFills(format)
        if (fills.isEmpty()) {
            // No cached fills for this format — emit empty bundle.
            params.logger.d("provideExtras: no cached fills for format=$format; emitting empty extras")
            params.listener.onExtrasProvided(Bundle.EMPTY)
            return
        }

        // Entries keep the order the worker returned them in; only JSON serialization of an entry
        // can throw here.
        val json = JSONArray()
        fills.forEach { entry -> json.put(entry.toJson()) }
        val payload = json.toString()
        params.logger.d("provideExtras: format=$format fills=${fills.size} payload=$payload")
        params.listener.onExtrasProvided(Bundle().apply { putString("fills", payload) })
    }
}
